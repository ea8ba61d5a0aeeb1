/*
 * Holds the values passed to set(), object and level, which are saved with the buff and read back
 * on restore. Its icon fades from full to empty over DURATION turns.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * The sniper's mark on an enemy (object, an actor id); level is the bonus it carries.
 */
public class SnipersMark extends FlavourBuff {

	public static final float DURATION	= 4f;

	public int object = 0;
	public float level = 0;

	{
		type = buffType.POSITIVE;
	}

	/**
	 * Both values are overwritten, so marking again replaces the earlier object and level rather
	 * than keeping the larger.
	 */
	public void set( int object, float level ) {
		this.object = object;
		this.level = level;
	}

	@Override
	public int icon() {
		return 5;
	}

	@Override
	public float iconFadePercent() {
		// With 1 of 4 turns left, (4 - 1) / 4 gives 0.75; the max keeps the fade at 0 or more when
		// more than DURATION turns remain.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}

	private static final String OBJECT	= "object";
	private static final String LEVEL	= "level";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( OBJECT, object );
		bundle.put( LEVEL, level );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		object = bundle.getInt( OBJECT );
		level = bundle.getFloat( LEVEL );
	}
}
