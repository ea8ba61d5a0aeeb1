package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Bundle;

/**
 * Stops time around the hero who treads on it for a few turns.
 */
public class Swiftthistle extends Plant {

	{
		image = 2;
	}

	@Override
	public void activate( Char ch ) {
		if (ch instanceof Hero) {
			TimeBubble bubble = Buff.affect( ch, TimeBubble.class );
			bubble.setLeft( 6f );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 2 );

			plantClass = Swiftthistle.class;
		}
	}

	/**
	 * A bubble of stopped time: while it lasts everything but its bearer waits. With the
	 * hourglass look the world is drawn grey, as time freezes look.
	 */
	public static class TimeBubble extends Buff {

		// how grey the world is drawn while time is frozen
		private static final float TIME_FREEZE_DESATURATION = 0.8f;

		{
			type = buffType.POSITIVE;
			announced = true;
		}

		private float left;
		private boolean hourglassLook = false;

		/** Stops time for the given number of turns, holding back every other actor that long. */
		public void setLeft( float time ) {
			left = time;
			for (Actor a : Actor.all().toArray( new Actor[0] )) {
				if (a != target && a != this && !(a instanceof Buff && ((Buff) a).target == target)) {
					a.postpone( time );
				}
			}
			spend( time );
		}

		public void applyHourglassLook() {
			hourglassLook = true;
			NoosaScript.desaturation = TIME_FREEZE_DESATURATION;
			Emitter.freezeEmitters = true;
		}

		// the greyness the world should be drawn with because of the hero's bubble, 0 without one
		public static float timeFreezeDesaturation() {
			if (Dungeon.hero == null) return 0f;
			TimeBubble bubble = Dungeon.hero.buff( TimeBubble.class );
			return bubble != null && bubble.hourglassLook ? TIME_FREEZE_DESATURATION : 0f;
		}

		@Override
		public boolean act() {
			detach();
			return true;
		}

		@Override
		public void detach() {
			if (hourglassLook) {
				NoosaScript.desaturation = 0f;
				Emitter.freezeEmitters = false;
			}
			super.detach();
		}

		private static final String LEFT      = "left";
		private static final String HOURGLASS = "hourglass_look";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( LEFT, left );
			bundle.put( HOURGLASS, hourglassLook );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			left = bundle.getFloat( LEFT );
			hourglassLook = bundle.getBoolean( HOURGLASS );
		}
	}
}
