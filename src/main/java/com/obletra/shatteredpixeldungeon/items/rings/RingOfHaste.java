package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A ring of haste: each point of its bonus multiplies the wearer's movement speed by 1.175.
 */
public class RingOfHaste extends Ring {

	@Override
	protected String statsInfo() {
		if (isIdentified()) {
			return Messages.get( this, "stats", Math.round( (Math.pow( 1.175f, soloBuffedBonus() ) - 1f) * 100f ) );
		} else {
			return Messages.get( this, "typical_stats", 17 );
		}
	}

	public static float speedMultiplier( Char target ){
		return (float)Math.pow( 1.175f, getBuffedBonus( target, Haste.class ) );
	}

	@Override
	protected RingBuff buff() {
		return new Haste();
	}

	public class Haste extends RingBuff {
	}
}
