/*
 * Worn, the ring attaches an Accuracy buff. accuracyMultiplier sums the buffed bonus of every
 * Accuracy buff on the target and raises 1.3 to that power; for example, two +0 rings give a bonus
 * of 2 and a multiplier of 1.69. statsInfo shows the same curve as a percentage gain.
 */
package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A ring of accuracy: each point of its bonus multiplies the wearer's accuracy by 1.3.
 */
public class RingOfAccuracy extends Ring {

	@Override
	protected String statsInfo() {
		if (isIdentified()) {
			// A bonus of 3 gives 1.3^3 = 2.197, so (2.197 - 1) * 100 rounds to 120. A bonus of -1
			// gives about -23.
			return Messages.get( this, "stats", Math.round( (Math.pow( 1.3f, soloBuffedBonus() ) - 1f) * 100f ) );
		} else {
			// Until identified, the ring shows the +0 figure of 30 percent.
			return Messages.get( this, "typical_stats", 30 );
		}
	}

	public static float accuracyMultiplier( Char target ){
		return (float)Math.pow( 1.3f, getBuffedBonus( target, Accuracy.class ) );
	}

	@Override
	protected RingBuff buff() {
		return new Accuracy();
	}

	public class Accuracy extends RingBuff {
	}
}
