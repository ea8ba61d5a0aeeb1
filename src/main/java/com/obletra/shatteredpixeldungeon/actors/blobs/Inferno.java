package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A spreading firestorm: every cell it covers burns as fire does, whether or not it can burn;
 * where freezing meets it they make steam (blob reactions).
 */
public class Inferno extends Blob {

	@Override
	public void evolve() {
		super.evolve();

		actOnCells();
	}

	@Override
	protected void actOnCell( int cell ) {
		Fire.burn( cell );
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( FlameParticle.FACTORY, 0.03f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
