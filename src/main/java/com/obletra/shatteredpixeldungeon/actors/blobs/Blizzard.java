/*
 * Spreads and fades like any Blob each turn, then freezes every cell it covers through
 * Freezing.chill.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A spreading storm of ice: every cell it covers freezes as Freezing does.
 */
public class Blizzard extends Blob {

	@Override
	public void evolve() {
		super.evolve();

		// The arrays are not yet swapped here, so this freezes the cells covered before this
		// turn's spread.
		actOnCells();
	}

	@Override
	protected void actOnCell( int cell ) {
		Freezing.chill( cell );
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( 106 ), 0.1f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
