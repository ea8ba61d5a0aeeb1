package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivDustGasFx;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import com.badlogic.gdx.Gdx;

/**
 * A drifting cloud of fine dust. It harms no one; the dust wanderer draws strength from standing
 * in it (isInDustGas). Its look is drawn by an EivDustGasFx overlay.
 */
public class DustGas extends Blob {

	// Whether the cell of the current level holds dust.
	public static boolean isInDustGas( int cell ) {
		if (Dungeon.level == null || cell < 0 || cell >= Dungeon.level.length()) return false;
		return volumeAt( cell, DustGas.class ) > 0;
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		if (Gdx.gl != null) {
			EivDustGasFx.attachToBlob( this );
		}
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
