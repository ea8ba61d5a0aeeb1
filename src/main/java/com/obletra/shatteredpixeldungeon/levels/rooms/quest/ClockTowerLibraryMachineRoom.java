/*
 * Paints a fixed 9x9 library room and registers two level features: a page typesetter overlay on
 * the centre cell and, one row below it, a branch exit transition. Walls go down first, then a
 * plain floor ring, then patterned floor, then two shelf columns that keep clear of the door.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.quest;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.PageTypesetterTile;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.Point;

/**
 * The clock tower library's machine room: bookshelves down both side walls and the page
 * typesetter in the middle. The cell below the typesetter leads down into the page library
 * (branch 11), the way its window offers.
 */
public class ClockTowerLibraryMachineRoom extends SpecialRoom {

	/**
	 * Width and height are both pinned to 9, so the shelf columns, centre and stairs always land
	 * in the same places.
	 */
	@Override
	public int minWidth() { return 9; }
	@Override
	public int maxWidth() { return 9; }

	@Override
	public int minHeight() { return 9; }
	@Override
	public int maxHeight() { return 9; }

	@Override
	public void paint( Level level ) {

		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.EMPTY );
		Painter.fill( level, this, 2, Terrain.EMPTY_SP );

		Door entrance = entrance();
		if (entrance != null) {
			entrance.set( Door.Type.REGULAR );
		}

		for (int y = top + 1; y < bottom; y++) {
			// A shelf is skipped only when it is within one cell of the door on both axes; a door
			// on the left wall at row top+4 leaves rows top+3 to top+5 of that column open.
			if (entrance == null || Math.abs( entrance.x - (left + 1) ) > 1 || Math.abs( entrance.y - y ) > 1) {
				Painter.set( level, left + 1, y, Terrain.BOOKSHELF );
			}
			if (entrance == null || Math.abs( entrance.x - (right - 1) ) > 1 || Math.abs( entrance.y - y ) > 1) {
				Painter.set( level, right - 1, y, Terrain.BOOKSHELF );
			}
		}

		Point c = center();
		int machine = level.pointToCell( c );
		Painter.set( level, machine, Terrain.EMPTY_SP );
		level.customTiles.add( new PageTypesetterTile( machine, level.width() ) );

		// Adding the level width to a cell index steps one row down in the row-major map.
		int stairs = machine + level.width();
		Painter.set( level, stairs, Terrain.EMPTY_SP );
		level.transitions.add( new LevelTransition( level, stairs, LevelTransition.Type.BRANCH_EXIT,
				Dungeon.depth, 11, LevelTransition.Type.BRANCH_ENTRANCE ) );
	}
}
