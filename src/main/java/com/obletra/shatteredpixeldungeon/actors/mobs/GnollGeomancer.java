/*
 * A miniboss that fights in melee when adjacent and otherwise throws a boulder along any clear
 * projectile line. canAttack widens its reach to that line. doAttack either plays the zap
 * animation and leaves the turn open until the sprite calls onZapComplete, or throws at once when
 * neither sprite is visible. throwBoulder spends the time, dispels invisibility and lets the
 * hero's hooks turn the shot back before rolling the hit.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.GnollGeomancerSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

/**
 * A gnoll earth-shaper that hurls boulders at its enemies from afar.
 */
public class GnollGeomancer extends Mob {

	private static final float TIME_TO_THROW	= 1f;

	{
		spriteClass = GnollGeomancerSprite.class;

		HP = HT = 150;
		defenseSkill = 15;

		EXP = 20;

		properties.add( Property.MINIBOSS );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 8, 16 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 20;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 6 );
	}

	@Override
	public boolean canAttack( Char enemy ) {
		// Ranged reach holds only when the projectile path ends on the enemy's own cell rather
		// than stopping short of it.
		return super.canAttack( enemy )
				|| new Ballistica( pos, enemy.pos, Ballistica.PROJECTILE ).collisionPos == enemy.pos;
	}

	@Override
	public boolean doAttack( Char enemy ) {

		if (Dungeon.level.adjacent( pos, enemy.pos )) {

			return super.doAttack( enemy );

		} else {

			// Returning false leaves the turn waiting for onZapComplete; the unseen branch throws
			// and spends the time itself, so it returns true.
			if (sprite != null && (sprite.visible || (enemy.sprite != null && enemy.sprite.visible))) {
				sprite.zap( enemy.pos );
				return false;
			} else {
				throwBoulder();
				return true;
			}
		}
	}

	// The thrown boulder, as the item the missile sprite shows.
	public static class Boulder extends Item {
		{
			image = ItemSpriteSheet.SOMETHING;
		}
	}

	protected void throwBoulder() {
		// Time is spent before the intercept check, so a boulder turned back still costs the full
		// turn.
		spend( TIME_TO_THROW );

		Invisibility.dispel( this );
		// The throw does not go through Mob.strike, so it makes its own intercept check.
		if (enemy == Dungeon.hero && GameHooks.tryInterceptEnemyRangedPhysical( this, Dungeon.hero, 1f, 0f )) {
			// the hero's hooks turned the boulder back
			return;
		}
		if (hit( this, enemy, false )) {

			// The boulder uses its own 10-20 roll; damageRoll (8-16) applies only to melee blows.
			enemy.damage( Random.NormalIntRange( 10, 20 ), this );

			if (enemy == Dungeon.hero && !enemy.isAlive()) {
				Dungeon.fail( this );
				GLog.n( Messages.get( this, "boulder_kill" ) );
			}
		} else {
			if (enemy.sprite != null) enemy.sprite.showStatus( CharSprite.NEUTRAL, enemy.defenseVerb() );
		}
	}

	// Called by the sprite when the boulder lands.
	public void onZapComplete() {
		throwBoulder();
		// next() hands the turn on, since doAttack returned false and left it open.
		next();
	}
}
