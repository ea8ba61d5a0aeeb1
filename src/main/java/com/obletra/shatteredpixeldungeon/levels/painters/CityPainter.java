package com.obletra.shatteredpixeldungeon.levels.painters;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * The city's painter: patterned floor here and there, and decorated wall faces (the ones the
 * city's smoke rises from) where a wall looks down onto a floor.
 */
public class CityPainter extends RegularPainter {

	@Override
	public void decorate( Level level, ArrayList<Room> rooms ) {

		int[] map = level.map;
		int w = level.width();
		int l = level.length();

		for (int i = 0; i < l - w; i++) {

			if (map[i] == Terrain.EMPTY && Random.Int( 10 ) == 0) {
				map[i] = Terrain.EMPTY_DECO;

			} else if (map[i] == Terrain.WALL
					&& map[i + w] != Terrain.WALL && map[i + w] != Terrain.WALL_DECO
					&& Random.Int( 20 ) == 0) {
				map[i] = Terrain.WALL_DECO;
			}
		}
	}
}
