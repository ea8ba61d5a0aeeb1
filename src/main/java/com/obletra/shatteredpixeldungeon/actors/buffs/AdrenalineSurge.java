/*
 * Holds a strength boost that the buff's own act lowers by one each interval, detaching it at
 * zero. reset sets both values and schedules the first drop. The bundle methods keep boost and
 * interval across saves.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * A surge of strength: adds boost to the hero's strength; every interval turns the boost drops
 * by one until it is gone.
 */
public class AdrenalineSurge extends Buff {

	private int boost;
	private float interval;

	{
		type = buffType.POSITIVE;
	}

	public void reset( int boost, float interval ) {
		this.boost = boost;
		this.interval = interval;
		// Spending interval minus the time already left puts the next act exactly interval turns
		// from now: with 3 left and an interval of 10, it spends 7.
		spend( interval - cooldown() );
	}

	public int boost() {
		return boost;
	}

	@Override
	public boolean act() {
		// Each act drops one point: a boost of 2 with an interval of 10 falls to 1 after ten
		// turns, and the buff detaches ten turns later.
		boost--;
		if (boost > 0) {
			spend( interval );
		} else {
			detach();
		}
		return true;
	}

	@Override
	public int icon() {
		return 118;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( boost );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", boost, dispTurns( visualcooldown() ) );
	}

	private static final String BOOST = "boost";
	private static final String INTERVAL = "interval";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( BOOST, boost );
		bundle.put( INTERVAL, interval );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		boost = bundle.getInt( BOOST );
		interval = bundle.getFloat( INTERVAL );
	}
}
