package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Magic has no effect on the char, nor do the char's magic items (checked where rings, wands
 * and artifacts apply).
 */
public class MagicImmune extends FlavourBuff {

	// The usual duration; the icon fades over it.
	public static final float DURATION	= 20f;

	{
		type = buffType.NEUTRAL;
		announced = true;
	}

	@Override
	public int icon() {
		return 84;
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
