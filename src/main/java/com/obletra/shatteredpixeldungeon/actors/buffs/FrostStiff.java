/*
 * Counts its own turns in left, taking one off per act and detaching once none remain or the
 * target has died; the icon fade and the description both read that same count, so they stay in
 * step with it.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Stiff with cold: the char moves a tenth slower for a few turns.
 */
public class FrostStiff extends TurnsLeftBuff {

	public static final float DURATION = 5f;

	{
		left = DURATION;

		type = buffType.NEGATIVE;
		announced = false;
	}

	@Override
	public boolean act() {
		spend( TICK );
		left -= TICK;
		if (left <= 0 || !target.isAlive()) {
			detach();
		}
		return true;
	}

	@Override
	public int icon() {
		return 123;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - left) / DURATION );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns( left ) );
	}
}
