package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Marks the alchemy pot (the furnace) of a level: it stays where it was seeded and never fades.
 */
public class Alchemy extends Blob {

	@Override
	public void evolve() {
		keepCells();
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.start( Speck.factory( Speck.STEAM ), 0.33f, 0 );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
