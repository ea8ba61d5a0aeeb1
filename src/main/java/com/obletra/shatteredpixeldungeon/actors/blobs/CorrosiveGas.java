package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * A caustic gas: the chars in it are corroded, taking strength damage a turn for a while after.
 */
public class CorrosiveGas extends Blob {

	// Corrosion damage per turn given to the chars in the gas.
	private int strength = 0;

	// Raises the gas's strength (a stronger gas keeps its strength).
	public CorrosiveGas setStrength( int str ) {
		if (str > strength) {
			strength = str;
		}
		return this;
	}

	@Override
	public void evolve() {
		super.evolve();

		if (volume == 0) {
			strength = 0;
		} else {
			if (strength == 0) strength = 1;

			actOnCells();
		}
	}

	@Override
	protected void actOnChar( Char ch ) {
		Buff.affect( ch, Corrosion.class ).set( 2f, strength, getClass() );
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( 108 ), 0.4f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}

	private static final String STRENGTH = "strength";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( STRENGTH, strength );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		strength = bundle.getInt( STRENGTH );
	}
}
