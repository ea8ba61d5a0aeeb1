package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.FluffCarpetParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Dandelion fluff lying on the cells as a soft carpet. It harms no one by itself; parasites thrive
 * in it (see Parasite).
 */
public class DandelionFluffGas extends Blob {

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( FluffCarpetParticle.FACTORY, 0.5f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
