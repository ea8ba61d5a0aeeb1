/*
 * Emits particles over a blob's occupied cells, registering itself with the blob on construction.
 * Each emit walks the blob's area and, for cells with a positive value that the hero sees or that
 * the blob marks always visible, places a particle randomly inside bound within that cell.
 */
package com.obletra.shatteredpixeldungeon.effects;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;
import com.watabou.utils.RectF;

public class BlobEmitter extends Emitter {

	public RectF bound = new RectF(0, 0, 1, 1);

	private Blob blob;

	public BlobEmitter( Blob b ) {
		super();
		blob = b;
		b.use( this );
	}

	@Override
	public void emit( int index ) {

		if (blob.volume <= 0) {
			return;
		}

		// A positive volume with an empty area means the area is stale, so it is recomputed before
		// the walk.
		if (blob.area.isEmpty()) {
			blob.setupArea();
		}

		int[] map = blob.cur;

		// Walk the blob's area column by column.
		for (int x = blob.area.left; x < blob.area.right; x++) {
			for (int y = blob.area.top; y < blob.area.bottom; y++) {

				int cell = BufferUtils2.cellAt(Dungeon.level, y, x);
				if (cell < Dungeon.level.heroFOV.length && (Dungeon.level.heroFOV[cell] || blob.alwaysVisible)
						&& map[cell] > 0) {
					// Positions are in pixels, 16 per cell, e.g. column 3 with a random 0.5 gives
					// x 56.
					factory.emit( BlobEmitter.this, index,
							(Random.Float( bound.left, bound.right ) + x) * 16,
							(Random.Float( bound.top, bound.bottom ) + y) * 16 );
				}
			}
		}

	}
}
