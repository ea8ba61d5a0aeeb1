package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Growing sleepy: the char falls into a magical sleep when this ends.
 */
public class Drowsy extends FlavourBuff {

	// The usual duration; the icon fades over it.
	public static final float DURATION	= 5f;

	{
		type = buffType.NEUTRAL;
		announced = true;
	}

	@Override
	public int icon() {
		return 90;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}

	// When the drowsiness runs out the char falls asleep.
	@Override
	public boolean act() {
		if (target.isAlive()) {
			Buff.affect( target, MagicalSleep.class );
		}
		detach();
		return true;
	}
}
