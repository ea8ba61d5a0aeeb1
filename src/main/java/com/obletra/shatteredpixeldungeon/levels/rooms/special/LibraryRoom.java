/*
 * Paints a locked room of patterned floor, queues an iron key for the current depth to spawn
 * elsewhere on the level, shelves the top floor row away from the door and drops one or two random
 * scrolls.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.watabou.utils.Random;

/**
 * A locked library: bookshelves along the top wall and one or two scrolls on its floor. Its iron
 * key lies elsewhere on the floor.
 */
public class LibraryRoom extends SpecialRoom {

	@Override
	public void paint( Level level ) {

		Painter.fill( level, this, Terrain.WALL );
		Painter.fill( level, this, 1, Terrain.EMPTY_SP );

		Door entrance = entrance();
		entrance.set( Door.Type.LOCKED );
		level.addItemToSpawn( new IronKey( Dungeon.depth ) );

		for (int x = left + 1; x < right; x++) {
			if (!nearDoor( x, top + 1 )) {
				Painter.set( level, x, top + 1, Terrain.BOOKSHELF );
			}
		}

		int n = Random.IntRange( 1, 2 );
		for (int i = 0; i < n; i++) {
			int pos;
			// Retries random cells until one is still patterned floor and holds no heap, which
			// skips the shelf row and the first scroll's cell.
			do {
				pos = level.pointToCell( random() );
			} while (level.map[pos] != Terrain.EMPTY_SP || level.heaps.get( pos ) != null);
			level.drop( Generator.random( Generator.Category.SCROLL ), pos );
		}
	}
}
