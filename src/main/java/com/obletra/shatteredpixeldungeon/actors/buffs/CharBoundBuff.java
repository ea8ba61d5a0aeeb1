/*
 * Holds the actor id of the char behind the effect alongside the flavour timer, saving and
 * restoring it with the buff. The icon fades over the ten-turn DURATION, so a longer buff shows
 * unfaded until ten turns remain.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * A negative flavour buff bound to another char: object, that char's actor id.
 */
public abstract class CharBoundBuff extends FlavourBuff {

	public static final float DURATION	= 10f;

	public int object = 0;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}

	private static final String OBJECT	= "object";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( OBJECT, object );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		object = bundle.getInt( OBJECT );
	}
}
