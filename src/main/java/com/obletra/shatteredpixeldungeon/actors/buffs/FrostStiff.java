package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * Stiff with cold: the char moves a tenth slower for a few turns.
 */
public class FrostStiff extends Buff {

	public static final float DURATION = 5f;

	private float left = DURATION;

	{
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

	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		left = bundle.getFloat( LEFT );
	}
}
