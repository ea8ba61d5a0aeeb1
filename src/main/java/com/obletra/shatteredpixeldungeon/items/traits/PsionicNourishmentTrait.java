/*
 * Healing is linked between the hero and allies. When the hero is healed, each living ally below
 * full HP gets the same amount, capped at its HT. When an ally deals damage, a wounded hero
 * regains a share of it. The syncing flag is held true only while allies are being topped up.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

public class PsionicNourishmentTrait extends Trait implements CombatHook, WorldAndDropHook {

	// prevents re-entrant healing while allies are being healed
	private boolean syncing = false;

	@Override
	public int icon() {
		return 39;
	}

	@Override
	public int modifyHealing(Char target, int amount) {
		if (!isActive() || amount <= 0 || syncing) return amount;
		if (target != Dungeon.hero || Dungeon.level == null) return amount;

		// The finally block clears the flag, so an exception in the loop cannot leave ally healing
		// switched off.
		syncing = true;
		try {
			for (Mob mob : Dungeon.level.mobs) {
				if (mob == null || !mob.isAlive() || mob.alignment != Char.Alignment.ALLY) continue;
				if (mob.HP >= mob.HT) continue;

				// An ally at 8/10 with amount 5 ends at 10, yet its status still shows +5.
				mob.HP = Math.min(mob.HT, mob.HP + amount);
				if (mob.sprite != null) {
					mob.sprite.emitter().burst(Speck.factory(Speck.HEALING), 1);
					mob.sprite.showStatus(CharSprite.POSITIVE, "+" + amount);
				}
			}
		} finally {
			syncing = false;
		}
		// The hero's own heal is returned unchanged.
		return amount;
	}

	@Override
	public void onAllyDealtDamage(Char attacker, Char defender, int actualDamage) {
		if (!isActive() || actualDamage <= 0 || Dungeon.hero == null || !Dungeon.hero.isAlive()) return;
		Hero target = Dungeon.hero;
		if (target.HP >= target.HT) return;

		// The heal comes from the damage dealt through Interpolation.scale; a dead or fully healed
		// hero gets nothing.
		int heal = Interpolation.scale(actualDamage, 0.2F, 1);
		target.HP = Math.min(target.HT, target.HP + heal);
		if (target.sprite != null) {
			target.sprite.emitter().burst(Speck.factory(Speck.HEALING), 1);
			popThrottled(target);
			target.sprite.showStatus(CharSprite.POSITIVE, "+" + heal);
		}
	}
}
