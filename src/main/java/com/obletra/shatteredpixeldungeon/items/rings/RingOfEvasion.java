/*
 * Multiplies evasion through evasionMultiplier, which raises 1.125 to the bonus read from the
 * Evasion buff; statsInfo shows the percent gain.
 */
package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A ring of evasion: each point of its bonus multiplies the wearer's evasion by 1.125.
 */
public class RingOfEvasion extends Ring {

	@Override
	protected String statsInfo() {
		if (isIdentified()) {
			// Example: a solo bonus of 2 gives 1.125^2 = 1.265625, shown as 27.
			return Messages.get( this, "stats", Math.round( (Math.pow( 1.125f, soloBuffedBonus() ) - 1f) * 100f ) );
		} else {
			return Messages.get( this, "typical_stats", 12 );
		}
	}

	public static float evasionMultiplier( Char target ){
		// A zero bonus gives exactly 1; a negative bonus gives a factor below 1.
		return (float)Math.pow( 1.125f, getBuffedBonus( target, Evasion.class ) );
	}

	@Override
	protected RingBuff buff() {
		return new Evasion();
	}

	public class Evasion extends RingBuff {
	}
}
