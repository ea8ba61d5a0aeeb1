package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

/**
 * A ring of bookshelves around a reading floor, open in the middle of each side, with a walkway
 * between the ring and the walls.
 */
public class LibraryRingRoom extends StandardRoom {

	@Override
	public float[] sizeCatProbs() {
		return new float[]{ 0, 1, 0 };
	}

	@Override
	public void paint( Level level ) {
		super.paint( level );

		int l = left + 2;
		int t = top + 2;
		int r = right - 2;
		int b = bottom - 2;

		Painter.fill( level, l + 1, t + 1, r - l - 1, b - t - 1, Terrain.EMPTY_SP );

		int midX = (l + r) / 2;
		int midY = (t + b) / 2;
		for (int x = l; x <= r; x++) {
			if (x != midX) {
				Painter.set( level, x, t, Terrain.BOOKSHELF );
				Painter.set( level, x, b, Terrain.BOOKSHELF );
			}
		}
		for (int y = t + 1; y < b; y++) {
			if (y != midY) {
				Painter.set( level, l, y, Terrain.BOOKSHELF );
				Painter.set( level, r, y, Terrain.BOOKSHELF );
			}
		}
	}
}
