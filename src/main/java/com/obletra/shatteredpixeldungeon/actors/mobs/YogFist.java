package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.YogFistSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

/**
 * A huge demonic fist that serves a boss: it pounds what stands next to it and strikes from
 * afar with its own kind of magic (light for the bright fist, darkness for the dark one).
 */
public abstract class YogFist extends Mob {

	protected static final float TIME_TO_ZAP	= 1f;

	{
		HP = HT = 300;
		defenseSkill = 20;

		EXP = 25;
		maxLvl = -2;

		state = HUNTING;

		properties.add( Property.BOSS_MINION );
		properties.add( Property.DEMONIC );
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 18, 36 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 36;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 15 );
	}

	@Override
	public boolean canAttack( Char enemy ) {
		return super.canAttack( enemy )
				|| new Ballistica( pos, enemy.pos, Ballistica.MAGIC_BOLT ).collisionPos == enemy.pos;
	}

	@Override
	public boolean doAttack( Char enemy ) {

		if (Dungeon.level.adjacent( pos, enemy.pos )) {

			return super.doAttack( enemy );

		} else {

			if (sprite != null && (sprite.visible || (enemy.sprite != null && enemy.sprite.visible))) {
				sprite.zap( enemy.pos );
				return false;
			} else {
				zap();
				return true;
			}
		}
	}

	// The ranged strike, with the fist's own damage source.
	protected void zap() {
		spend( TIME_TO_ZAP );

		Invisibility.dispel( this );
		if (hit( this, enemy, true )) {

			enemy.damage( Random.NormalIntRange( 10, 20 ), zapSource() );

			if (enemy == Dungeon.hero && !enemy.isAlive()) {
				Dungeon.fail( this );
				GLog.n( Messages.get( YogFist.class, "zap_kill" ) );
			}
		} else {
			if (enemy.sprite != null) enemy.sprite.showStatus( CharSprite.NEUTRAL, enemy.defenseVerb() );
		}
	}

	protected abstract Object zapSource();

	// Called by the sprite when the ranged strike reaches its target.
	public void onZapComplete() {
		zap();
		next();
	}

	public static class BrightFist extends YogFist {

		{
			spriteClass = YogFistSprite.Bright.class;
		}

		// The damage source of the bright fist's beam.
		public static class LightBeam {}

		@Override
		protected Object zapSource() {
			return new LightBeam();
		}
	}

	public static class DarkFist extends YogFist {

		{
			spriteClass = YogFistSprite.Dark.class;
		}

		// The damage source of the dark fist's bolt.
		public static class DarkBolt {}

		@Override
		protected Object zapSource() {
			return new DarkBolt();
		}
	}
}
