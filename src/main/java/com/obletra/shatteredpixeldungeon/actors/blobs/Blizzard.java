package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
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

		int width = Dungeon.level.width();
		for (int i = area.left; i < area.right; i++) {
			for (int j = area.top; j < area.bottom; j++) {
				int cell = i + j * width;
				if (cur[cell] > 0) {
					Freezing.chill( cell );
				}
			}
		}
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
