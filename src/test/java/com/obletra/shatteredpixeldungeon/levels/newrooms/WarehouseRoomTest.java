/*
 * Builds floors of branch 2 for seeds 1 to 39 until one holds a warehouse room. It then checks the
 * row just inside that room's top wall and the floor's count of shelf props.
 */
package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.RegularLevel;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.Shelf;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;

import org.junit.Test;

import static org.junit.Assert.*;

public class WarehouseRoomTest {

	// the floors' ordinary rooms include the warehouse: a row of shelves under its top wall
	@Test
	public void floorsHoldWarehousesWithShelves() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.branch = 2;
		for (long seed = 1; seed < 40; seed++) {
			Dungeon.seed = seed;
			// Depth cycles through 1 to 4: seed 1 gives 2, seed 3 gives 4, seed 4 gives 1.
			Dungeon.depth = 1 + (int) (seed % 4);
			Level level = Dungeon.newLevel();
			for (int i = 0; i < level.length(); i++) {
				Room r = ((RegularLevel) level).room( i );
				if (!(r instanceof WarehouseRoom)) continue;
				// 99 and 100 are the empty and stocked shelf tiles the level turns into shelves
				for (int x = r.left + 1; x < r.right; x++) {
					// Only the inner cells from left + 1 to right - 1 are checked, one row below
					// the top wall.
					int tile = level.map[x + (r.top + 1) * level.width()];
					assertTrue( tile == 99 || tile == 100 );
				}
				int shelves = 0;
				for (CustomTilemap t : level.customTiles) if (t instanceof Shelf) shelves++;
				// The floor must hold at least as many shelves as the room has inner columns, e.g.
				// 5 for a room with left 2 and right 8.
				assertTrue( shelves >= r.right - r.left - 1 );
				// The first warehouse found ends the test.
				return;
			}
		}
		fail( "no warehouse on 40 floors" );
	}
}
