/*
 * Doubles the toxic gas damage per turn: at scaling depth 10 it gives 2 * (1 + 2) = 6.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;

/**
 * Toxic gas of double strength.
 */
public class ConcentratedToxicGas extends ToxicGas {

	@Override
	protected int damagePerTurn() {
		return 2 * (1 + Dungeon.scalingDepth() / 5);
	}
}
