package com.obletra.shatteredpixeldungeon.levels.jungle;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.RegularPainter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class JunglePainter extends RegularPainter {

	/**
	 * Thins out straight runs of three or more region decorations: keeps one cell every
	 * two to four cells and turns the rest into high grass or decorated floor.
	 * Direction 1 works along rows, {@code width} works along columns.
	 */
	private void thinMounds(Level level, int dir) {
		int[] map = level.map;
		int width = level.width();
		int length = level.length();
		// Marks cells already in a run, so a run's later cells never start a shorter run of their
		// own.
		boolean[] visited = new boolean[length];
		for (int start = 0; start < length; start++) {
			if (map[start] != Terrain.REGION_DECO || visited[start]) continue;
			// Collect the run starting at this cell (rows must not wrap around the map edge)
			ArrayList<Integer> run = new ArrayList<>();
			int cell = start;
			while (cell < length
					&& map[cell] == Terrain.REGION_DECO
					&& (dir != 1 || cell / width == start / width)) {
				run.add(cell);
				visited[cell] = true;
				cell += dir;
			}
			// Runs of one or two are left as they are.
			if (run.size() < 3) continue;
			int gap = Random.Int(2); // the first kept cell is one of the first two
			for (int i = 0; i < run.size(); i++) {
				if (i == gap) {
					// Next kept cell is 2 to 4 further on; e.g. keeps at 0, 3, 6 when each roll
					// adds 3.
					gap = i + 2 + Random.Int(3);
				} else {
					// Mostly high grass, otherwise decorated floor
					map[run.get(i)] = Random.Int(5) < 3 ? Terrain.HIGH_GRASS : Terrain.EMPTY_DECO;
				}
			}
		}
	}

	@Override
	public void decorate(Level level, ArrayList<Room> rooms) {

		int[] map = level.map;
		int w = level.width();

		thinMounds(level, 1);
		// Columns are thinned after rows, so they see cells the row pass already changed.
		thinMounds(level, w);

		// Skips the first and last row plus one cell so i±1 and i±w stay inside the map.
		for (int i = w + 1; i < level.length() - w - 1; i++) {
			if (map[i] == Terrain.EMPTY) {
				//decorated floor, but not next to doors
				boolean nearDoor = false;
				for (int n : new int[]{i - 1, i + 1, i + w, i - w}) {
					if (map[n] == Terrain.DOOR
							|| map[n] == Terrain.OPEN_DOOR
							|| map[n] == Terrain.LOCKED_DOOR
							|| map[n] == Terrain.CRYSTAL_DOOR) {
						nearDoor = true;
					}
				}
				if (!nearDoor && Random.Int( 5 ) == 0){
					map[i] = Terrain.EMPTY_DECO;
				}
			}
		}
	}
}
