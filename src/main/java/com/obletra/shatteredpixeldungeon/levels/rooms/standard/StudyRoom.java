/*
 * Paints an ordinary room, lays patterned floor inside its outer floor ring, shelves the top floor
 * row except near doors, and sets a pedestal at the centre.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.standard;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.watabou.utils.Point;

/**
 * A small reading room: bookshelves along the top wall and a pedestal on patterned floor.
 */
public class StudyRoom extends StandardRoom {

	{
		minSide = 5;
	}

	@Override
	public void paint( Level level ) {
		super.paint( level );

		Painter.fill( level, this, 2, Terrain.EMPTY_SP );

		for (int x = left + 1; x < right; x++) {
			if (!nearDoor( x, top + 1 )) {
				Painter.set( level, x, top + 1, Terrain.BOOKSHELF );
			}
		}

		Point c = center();
		// The pedestal is skipped if the centre falls on the shelf row or beside a door.
		if (c.y > top + 1 && !nearDoor( c.x, c.y )) {
			Painter.set( level, c, Terrain.PEDESTAL );
		}
	}
}
