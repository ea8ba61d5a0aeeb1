package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A spreading firestorm: every cell it covers burns as fire does, whether or not it can burn;
 * freezing in a cell puts it out there.
 */
public class Inferno extends Blob {

	@Override
	public void evolve() {
		super.evolve();

		int width = Dungeon.level.width();
		Freezing freeze = (Freezing)Dungeon.level.blobs.get( Freezing.class );
		Blizzard blizz = (Blizzard)Dungeon.level.blobs.get( Blizzard.class );

		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				int cell = i + j * width;
				if (cur[cell] > 0) {

					if ((freeze != null && freeze.volume > 0 && freeze.cur[cell] > 0)
							|| (blizz != null && blizz.volume > 0 && blizz.cur[cell] > 0)) {
						volume -= off[cell];
						off[cell] = 0;
						continue;
					}

					Fire.burn( cell );
				}
			}
		}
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
