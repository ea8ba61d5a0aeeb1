package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A ring of furor: each point of its bonus multiplies the wearer's attack speed by 1.09051.
 */
public class RingOfFuror extends Ring {

	@Override
	protected String statsInfo() {
		if (isIdentified()) {
			return Messages.get( this, "stats", Math.round( (Math.pow( 1.09051f, soloBuffedBonus() ) - 1f) * 100f ) );
		} else {
			return Messages.get( this, "typical_stats", 9 );
		}
	}

	public static float attackSpeedMultiplier( Char target ){
		return (float)Math.pow( 1.09051f, getBuffedBonus( target, Furor.class ) );
	}

	@Override
	protected RingBuff buff() {
		return new Furor();
	}

	public class Furor extends RingBuff {
	}
}
