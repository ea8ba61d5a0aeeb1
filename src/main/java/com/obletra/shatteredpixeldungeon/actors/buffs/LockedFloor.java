package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * The hero is locked in with a boss. Natural healing keeps working while left lasts; it runs down
 * by one each turn and grows with the damage dealt to the boss (addTime).
 */
public class LockedFloor extends TurnsLeftBuff {

	public static final float MAX_TIME = 50f;

	{
		left = MAX_TIME;

		type = buffType.NEUTRAL;
	}

	@Override
	public boolean act() {
		spend( TICK );
		if (left > 0) left -= TICK;
		return true;
	}

	public void addTime( float time ) {
		left = Math.min( MAX_TIME, left + time );
	}

	public boolean regenOn() {
		return left >= 1;
	}

	@Override
	public int icon() {
		return 124;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (MAX_TIME - left) / MAX_TIME );
	}

	@Override
	public String desc() {
		return Messages.get( this, regenOn() ? "desc" : "desc_no_regen" );
	}
}
