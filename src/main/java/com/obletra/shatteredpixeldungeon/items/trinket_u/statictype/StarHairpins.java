/*
 * On a hit with the first flag set, gives a 15% chance to add a delayed star strike for 75% of the
 * hit's damage, rounded. The hit itself is returned unchanged. A StarStrike actor then plays
 * StarHairpinsFX and deals the damage when the animation calls back, or deals it at once if the
 * effect cannot be shown.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.StarHairpinsFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class StarHairpins extends StaticTrinket implements CombatHook {
	
	{
		image = 0;
	}

	public static class StarStrike extends Actor {

		{
			actPriority = VFX_PRIO;
		}

		/**
		 * Damage source is the StarHairpins class, and a strike on a target that is already dead
		 * does nothing.
		 */
		private final Char target;
		private final int damage;
		private final int dir;

		public static void landStrike(StarStrike s) {
			s.land();
		}

		public StarStrike(Char target, int damage, int dir) {
			this.target = target;
			this.damage = damage;
			this.dir = dir;
		}

		private void land() {
			if (damage > 0 && target.isAlive()) {
				target.damage(damage, StarHairpins.class);
			}
		}

		@Override
		public boolean act() {
			// Removed before acting, so it runs once; returning false holds the actor loop until
			// the callback calls next().
			Actor.remove(this);
			if (StarHairpinsFX.canShow(target)) {
				final StarStrike strike = this;
				StarHairpinsFX.show(target, dir, new Callback() {
					@Override
					public void call() {
						StarHairpins.StarStrike.landStrike(strike);
						next();
					}
				});
				return false;
			}
			land();
			return true;
		}
	}

	public static int starDirection(int targetPos, int sign) {
		return starDirection(targetPos, Dungeon.level.width(), Dungeon.level.height(), sign);
	}

	/**
	 * The first argument is a cell index: row takes the x coordinate and col the y. It tries
	 * randomSign and then its opposite, and accepts one when x + dir and y - 1 both stay one cell
	 * inside the border. On a 32-wide map, x 30 with sign 1 fails at 31, so it returns -1. With y
	 * of 1, y - 1 is 0, both tries fail, and it returns 0.
	 */
	public static int starDirection(int level, int width, int height, int randomSign) {
		int row = level % width;
		int col = level / width;

		int[] dirRox = {randomSign, -randomSign};

		for (int dir : dirRox) {
			int newRow = row + dir * 1;
			int newCol = col + (-1);

			if (newRow >= 1 && newRow <= width - 2 && newCol >= 1 && newCol <= height - 2) {
				return dir;
			}
		}

		return 0;
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}

	@Override
	public void activate(Char ch) {
	}

	@Override
	public int onWeaponHit(Hero hero, Weapon weapon, Char enemy, int damage, boolean first) {
		if (!isEquipped(hero)) {
			return damage;
		}
		if (first && Random.Float() < 0.15f) {
			int sign = Random.Float() > 0.5f ? 1 : -1;
			int dir = starDirection(enemy.pos, sign);
			// A 0 means no direction fits near the border, so no strike is added.
			if (dir == 0) {
				return damage;
			}
			// A hit of 10 gives 8, since 7.5 rounds up; a hit of 0 gives 0, and land() skips it.
			int dmg = Math.round(damage * 0.75f);
			Actor.addDelayed(new StarStrike(enemy, dmg, dir), 0f);
		}
		return damage;
	}
}
