package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

/**
 * A hall of bookcases: rows of shelves running down from the top wall on every other column,
 * with the bottom row kept free as the aisle that joins them.
 */
public class LibraryHallRoom extends StandardRoom {

	{
		minSide = 6;
	}

	@Override
	public float[] sizeCatProbs() {
		return new float[]{ 1, 2, 0 };
	}

	@Override
	public void paint( Level level ) {
		super.paint( level );

		for (int x = left + 2; x < right - 1; x += 2) {
			for (int y = top + 1; y < bottom - 1; y++) {
				if (!nearDoor( x, y )) {
					Painter.set( level, x, y, Terrain.BOOKSHELF );
				}
			}
		}
	}
}
