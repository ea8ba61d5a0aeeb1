package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.ElmoParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * The fire on a sacrificial altar: it stays where it was lit and never burns out.
 */
public class SacrificialFire extends Blob {

	{
		alwaysVisible = true;
	}

	@Override
	public void evolve() {
		keepCells();
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( ElmoParticle.FACTORY, 0.04f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
