package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;

/**
 * A hall of bookcases: rows of shelves running down from the top wall on every other column,
 * with the bottom row kept free as the aisle that joins them.
 */
public class LibraryHallRoom extends StandardRoom {

	@Override
	public float[] sizeCatProbs() {
		return new float[]{ 1, 2, 0 };
	}

	@Override
	public int minWidth() {
		return Math.max( super.minWidth(), 6 );
	}

	@Override
	public int minHeight() {
		return Math.max( super.minHeight(), 6 );
	}

	@Override
	public void paint( Level level ) {
		super.paint( level );

		for (int x = left + 2; x < right - 1; x += 2) {
			for (int y = top + 1; y < bottom - 1; y++) {
				if (!nearDoor( this, x, y )) {
					Painter.set( level, x, y, Terrain.BOOKSHELF );
				}
			}
		}
	}

	// whether a cell touches one of the room's doors (those cells are kept walkable)
	static boolean nearDoor( Room room, int x, int y ) {
		for (Door d : room.connected.values()) {
			if (Math.abs( d.x - x ) <= 1 && Math.abs( d.y - y ) <= 1) {
				return true;
			}
		}
		return false;
	}
}
