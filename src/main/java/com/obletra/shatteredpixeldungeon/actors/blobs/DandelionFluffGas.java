package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.DandelionFluffParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A drifting cloud of dandelion fluff. It harms no one by itself; parasites thrive in it (see
 * Parasite).
 */
public class DandelionFluffGas extends Blob {

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( DandelionFluffParticle.FACTORY, 0.5f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
