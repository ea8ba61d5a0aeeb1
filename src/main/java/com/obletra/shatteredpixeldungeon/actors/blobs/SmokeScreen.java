package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Rect;

/**
 * A thick smoke that spreads and blocks sight through the cells it fills.
 */
public class SmokeScreen extends Blob {

	@Override
	public void evolve() {
		super.evolve();

		Level level = Dungeon.level;
		int width = level.width();

		// The ring around the area is updated too, where the smoke may just have cleared.
		Rect work = workArea();

		for (int i = work.left; i < work.right; i++) {
			for (int j = work.top; j < work.bottom; j++) {
				int cell = i + j * width;
				level.losBlocking[cell] = off[cell] > 0 || (Terrain.flags[level.map[cell]] & Terrain.LOS_BLOCKING) != 0;
			}
		}

		Dungeon.observe();
	}

	@Override
	public void onBuildFlagMaps( Level l ) {
		if (volume > 0 && cur != null) {
			for (int i = 0; i < l.length(); i++) {
				l.losBlocking[i] = l.losBlocking[i] || cur[i] > 0;
			}
		}
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( 7 ), 0.1f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
