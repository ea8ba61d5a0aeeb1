package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A ring of energy: each point of its bonus makes the wearer's wands and artifacts recharge 1.175 times as fast.
 */
public class RingOfEnergy extends Ring {

	@Override
	protected String statsInfo() {
		if (isIdentified()) {
			return Messages.get( this, "stats", Math.round( (Math.pow( 1.175f, soloBuffedBonus() ) - 1f) * 100f ) );
		} else {
			return Messages.get( this, "typical_stats", 17 );
		}
	}

	public static float wandChargeMultiplier( Char target ){
		return (float)Math.pow( 1.175f, getBuffedBonus( target, Energy.class ) );
	}

	public static float artifactChargeMultiplier( Char target ){
		return (float)Math.pow( 1.175f, getBuffedBonus( target, Energy.class ) );
	}

	@Override
	protected RingBuff buff() {
		return new Energy();
	}

	public class Energy extends RingBuff {
	}
}
