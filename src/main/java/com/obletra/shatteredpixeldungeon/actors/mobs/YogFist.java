package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.YogFistSprite;
import com.watabou.utils.Random;

/**
 * A huge demonic fist that serves a boss: it pounds what stands next to it and strikes from
 * afar with its own kind of magic (light for the bright fist, darkness for the dark one).
 */
public abstract class YogFist extends ZappingMob {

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
	protected int zapDamage() {
		return Random.NormalIntRange( 10, 20 );
	}

	@Override
	protected String zapKillMessage() {
		return Messages.get( YogFist.class, "zap_kill" );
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
