package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;

/**
 * A dusty room of tall bookshelves along its top wall, the shelves an attic entrance prefers to
 * hide behind.
 */
public class AtticShelfRoom extends SpecialRoom {

	@Override
	public int maxWidth() { return 8; }

	@Override
	public int maxHeight() { return 7; }

	@Override
	public void paint( Level level ) {

		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.EMPTY );

		Door entrance = entrance();
		entrance.set( Door.Type.REGULAR );

		for (int x = left + 1; x < right; x++) {
			if (!nearDoor( x, top + 1 )) {
				Painter.set( level, x, top + 1, Terrain.BOOKSHELF );
			}
		}
	}
}
