package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.DM200Sprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * A large mining machine: it hits hard in melee and now and then vents a cloud of gas at an
 * enemy it sees from a distance.
 */
public class DM200 extends Mob {

	{
		spriteClass = DM200Sprite.class;

		HP = HT = 80;
		defenseSkill = 12;

		EXP = 9;
		maxLvl = 17;

		loot = Generator.Category.WEAPON;
		lootChance = 0.125f;

		properties.add( Property.INORGANIC );
		properties.add( Property.LARGE );

		HUNTING = new Hunting();
	}

	// Turns before the next vent
	protected float ventCooldown = 0;

	// Turns between two vents
	protected static final float VENT_COOLDOWN = 30;

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 10, 25 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 20;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 8 );
	}

	@Override
	protected boolean act() {
		ventCooldown--;
		return super.act();
	}

	private static final String VENT_COOLDOWN_KEY = "vent_cooldown";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( VENT_COOLDOWN_KEY, ventCooldown );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		ventCooldown = bundle.getFloat( VENT_COOLDOWN_KEY );
	}

	// The gas vented at the enemy.
	protected Class<? extends Blob> ventGas() {
		return ToxicGas.class;
	}

	// Vents gas where the line to the enemy ends.
	protected void zap() {
		spend( TICK );
		ventCooldown = VENT_COOLDOWN;

		Ballistica trajectory = new Ballistica( pos, enemy.pos, Ballistica.STOP_TARGET | Ballistica.STOP_SOLID );

		GameScene.add( Blob.seed( trajectory.collisionPos, 100, ventGas() ) );
	}

	// Called by the sprite when the vented gas reaches its target.
	public void onZapComplete() {
		zap();
		next();
	}

	// Whether the machine may vent at its enemy now.
	protected boolean canVent( Char enemy ) {
		return ventCooldown <= 0
				&& !Dungeon.level.adjacent( pos, enemy.pos )
				&& new Ballistica( pos, enemy.pos, Ballistica.STOP_TARGET | Ballistica.STOP_SOLID ).collisionPos == enemy.pos;
	}

	private class Hunting extends Mob.Hunting {

		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {

			if (enemyInFOV && !isCharmedBy( enemy ) && canVent( enemy )) {

				enemySeen = true;
				target = enemy.pos;

				if (sprite != null && (sprite.visible || (enemy.sprite != null && enemy.sprite.visible))) {
					sprite.zap( enemy.pos );
					return false;
				} else {
					zap();
					return true;
				}
			}

			return super.act( enemyInFOV, justAlerted );
		}
	}
}
