package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Rushing with adrenaline: the hero moves twice as fast and attacks faster (applied where speed and
 * attack delay are computed).
 */
public class Adrenaline extends FlavourBuff {

	// The usual duration; the icon fades over it.
	public static final float DURATION	= 10f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public int icon() {
		return 60;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}
}
