package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.watabou.utils.Random;

/**
 * A library split into bands by rows of bookshelves, every third row, each row with a gap of two
 * cells to pass through.
 */
public class SegmentedLibraryRoom extends StandardRoom {

	@Override
	public float[] sizeCatProbs() {
		return new float[]{ 1, 1, 0 };
	}

	@Override
	public int minHeight() {
		return Math.max( super.minHeight(), 6 );
	}

	@Override
	public void paint( Level level ) {
		super.paint( level );

		for (int y = top + 3; y <= bottom - 2; y += 3) {
			int gap = Random.IntRange( left + 1, right - 2 );
			for (int x = left + 1; x < right; x++) {
				if (x != gap && x != gap + 1 && !nearDoor( x, y )) {
					Painter.set( level, x, y, Terrain.BOOKSHELF );
				}
			}
		}
	}
}
