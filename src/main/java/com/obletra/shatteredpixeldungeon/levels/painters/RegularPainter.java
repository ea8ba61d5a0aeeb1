/*
 * Sizes the level's map to the rooms already placed, moves the rooms and their doors into that
 * map, and then writes terrain into level.map in a fixed order: plain rooms, special rooms, doors,
 * wall rocks, the decorate hook, water, grass and traps. The chained setters configure water,
 * grass and traps and must be called before paint. Water, grass and rocks land only on cells still
 * EMPTY, and a trap can't take a cell that water or grass already claimed. Each step therefore
 * sees what the earlier steps wrote, and changing the order changes the map.
 */
package com.obletra.shatteredpixeldungeon.levels.painters;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.EmptyRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.exit.ExitRoom;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.watabou.utils.Point;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;

/**
 * The painter of the ordinary floors: sizes the map to the placed rooms, paints the rooms
 * (ordinary ones first, so the special rooms have the last word on their doors), the doors, some
 * rock decorations along the walls, then the region's own decoration, patches of water and grass,
 * and the traps.
 */
public class RegularPainter extends Painter {

	/**
	 * Share of the whole map that the water mask covers; at 0 paint skips water. The smoothness is
	 * the number of blur passes patch makes.
	 */
	protected float waterFill = 0f;
	protected int waterSmoothness;

	public RegularPainter setWater( float fill, int smoothness ) {
		waterFill = fill;
		waterSmoothness = smoothness;
		return this;
	}

	protected float grassFill = 0f;
	protected int grassSmoothness;

	public RegularPainter setGrass( float fill, int smoothness ) {
		grassFill = fill;
		grassSmoothness = smoothness;
		return this;
	}

	/**
	 * At most this many traps are placed. trapChances holds the weights for trapClasses, index by
	 * index.
	 */
	protected int nTraps = 0;
	protected Class<?>[] trapClasses;
	protected float[] trapChances;

	public RegularPainter setTraps( int num, Class<?>[] classes, float[] chances ) {
		nTraps = num;
		trapClasses = classes;
		trapChances = chances;
		return this;
	}

	@Override
	public boolean paint( Level level, ArrayList<Room> rooms ) {

		// one cell of rock around the rooms
		int padding = 1;

		int leftMost = Integer.MAX_VALUE, topMost = Integer.MAX_VALUE;
		int rightMost = Integer.MIN_VALUE, bottomMost = Integer.MIN_VALUE;
		for (Room r : rooms) {
			leftMost = Math.min( leftMost, r.left );
			topMost = Math.min( topMost, r.top );
			rightMost = Math.max( rightMost, r.right );
			bottomMost = Math.max( bottomMost, r.bottom );
		}

		// Moves every room so the leftmost and topmost walls land one cell in from the map edge.
		// For example, leftMost = -5 gives dx = 6, so that wall moves to x = 1.
		int dx = padding - leftMost;
		int dy = padding - topMost;

		// Two connected rooms hold the same Door object, so without this identity check a door
		// would be offset twice.
		IdentityHashMap<Room.Door, Boolean> shifted = new IdentityHashMap<>();
		for (Room r : rooms) {
			r.shift( dx, dy );
			for (Room.Door d : r.connected.values()) {
				if (shifted.put( d, true ) == null) {
					d.offset( dx, dy );
				}
			}
		}

		// Bounds are inclusive, so the width is right - left + 1 plus padding on both sides. Walls
		// spanning x = 0..9 give 10 + 2 = 12.
		level.setSize( rightMost - leftMost + 1 + padding * 2, bottomMost - topMost + 1 + padding * 2 );

		for (Room r : rooms) {
			if (!(r instanceof SpecialRoom)) {
				r.paint( level );
			}
		}
		// Special rooms paint last, so on a shared wall their cells and their door types overwrite
		// those of the plain rooms.
		for (Room r : rooms) {
			if (r instanceof SpecialRoom) {
				r.paint( level );
			}
		}

		// Doors go down after every room, so door terrain sits on top of the walls the rooms drew.
		// The terrain follows whichever type the last painted room set.
		paintDoors( level, rooms );

		paintWallRocks( level, rooms );

		decorate( level, rooms );

		if (waterFill > 0f) {
			paintWater( level, rooms );
		}

		if (grassFill > 0f) {
			paintGrass( level, rooms );
		}

		if (nTraps > 0 && trapClasses != null && trapClasses.length > 0) {
			paintTraps( level, rooms );
		}

		return true;
	}

	// the region's own decoration of the painted floor; none by default
	public void decorate( Level level, ArrayList<Room> rooms ) {
	}

	protected void paintDoors( Level level, ArrayList<Room> rooms ) {
		for (Room r : rooms) {
			for (Room.Door d : r.connected.values()) {
				int door = d.x + d.y * level.width();
				switch (d.type) {
					case EMPTY:
					case TUNNEL:
						level.map[door] = Terrain.EMPTY;
						break;
					case REGULAR:
					case UNLOCKED:
						level.map[door] = Terrain.DOOR;
						break;
					case HIDDEN:
						level.map[door] = Terrain.SECRET_DOOR;
						break;
					case BARRICADE:
						level.map[door] = Terrain.BARRICADE;
						break;
					case LOCKED:
						level.map[door] = Terrain.LOCKED_DOOR;
						break;
					case CRYSTAL:
						level.map[door] = Terrain.CRYSTAL_DOOR;
						break;
				}
			}
		}
	}

	/**
	 * Rocks of the region here and there along the walls of the plain rooms, never before a door.
	 * Rooms this small keep their floor clear, and a room's middle always stays open.
	 */
	protected void paintWallRocks( Level level, ArrayList<Room> rooms ) {
		int w = level.width();
		for (Room r : rooms) {
			// Only plain, entrance and exit rooms get rocks. The 5-cell minimum counts the walls,
			// so the floor is at least 3 by 3.
			if (!(r instanceof EmptyRoom || r instanceof EntranceRoom || r instanceof ExitRoom)) continue;
			if (r.width() < 5 || r.height() < 5) continue;

			for (int y = r.top + 1; y < r.bottom; y++) {
				for (int x = r.left + 1; x < r.right; x++) {
					boolean byWall = x == r.left + 1 || x == r.right - 1 || y == r.top + 1 || y == r.bottom - 1;
					if (!byWall) continue;
					int cell = x + y * w;
					if (level.map[cell] != Terrain.EMPTY) continue;
					if (r.nearDoor( x, y )) continue;
					// Each eligible cell has a 1 in 12 chance of a rock, and 1 in 3 of those rocks
					// are the alternate kind.
					if (Random.Int( 12 ) == 0) {
						level.map[cell] = Random.Int( 3 ) == 0 ? Terrain.REGION_DECO_ALT : Terrain.REGION_DECO;
					}
				}
			}
		}
	}

	protected void paintWater( Level level, ArrayList<Room> rooms ) {
		// The mask is indexed by map cell, the same index pointToCell gives. Cells a room rejects
		// through canPlaceWater, or that are no longer EMPTY, stay as they are.
		boolean[] lake = patch( level.width(), level.height(), waterFill, waterSmoothness );
		for (Room r : rooms) {
			for (Point p : r.getPoints()) {
				int i = level.pointToCell( p );
				if (lake[i] && level.map[i] == Terrain.EMPTY && r.canPlaceWater( p )) {
					level.map[i] = Terrain.WATER;
				}
			}
		}
	}

	protected void paintGrass( Level level, ArrayList<Room> rooms ) {
		boolean[] grass = patch( level.width(), level.height(), grassFill, grassSmoothness );
		for (Room r : rooms) {
			for (Point p : r.getPoints()) {
				int i = level.pointToCell( p );
				if (grass[i] && level.map[i] == Terrain.EMPTY && r.canPlaceGrass( p )) {
					level.map[i] = Random.Int( 3 ) == 0 ? Terrain.HIGH_GRASS : Terrain.GRASS;
				}
			}
		}
	}

	protected void paintTraps( Level level, ArrayList<Room> rooms ) {

		ArrayList<Integer> validCells = new ArrayList<>();
		for (Room r : rooms) {
			for (Point p : r.getPoints()) {
				int i = level.pointToCell( p );
				if (level.map[i] == Terrain.EMPTY && r.canPlaceTrap( p ) && !r.nearDoor( p.x, p.y )) {
					validCells.add( i );
				}
			}
		}

		// The shuffle is seeded from the game's Random, so the order follows that generator rather
		// than an unseeded source.
		Collections.shuffle( validCells, new java.util.Random( Random.Long() ) );

		// Counts the traps still to place. A cell skipped for being a hallway does not use one up,
		// and when the cells run out fewer than nTraps are placed.
		int traps = Math.min( nTraps, validCells.size() );
		for (int i = 0; i < validCells.size() && traps > 0; i++) {
			int cell = validCells.get( i );

			@SuppressWarnings("unchecked")
			Trap trap = Reflection.newInstance( (Class<? extends Trap>) trapClasses[Random.chances( trapChances )] );
			if (trap.avoidsHallways && inHallway( level, cell )) {
				continue;
			}
			trap.set( cell );
			if (trap.canBeHidden && Random.Int( 2 ) == 0) {
				trap.hide();
			}
			level.traps.put( cell, trap );
			traps--;
			// The terrain is chosen after hide() may have run, so it matches the trap's final
			// visibility.
			level.map[cell] = trap.visible ? Terrain.TRAP : Terrain.SECRET_TRAP;
		}
	}

	// a cell squeezed between solid cells on two opposite sides, a way through that can't be avoided
	private static boolean inHallway( Level level, int cell ) {
		// A cell counts as a hallway when it is solid on both its left and right, or on both above
		// and below.
		int w = level.width();
		return (solidAt( level, cell - 1 ) && solidAt( level, cell + 1 ))
				|| (solidAt( level, cell - w ) && solidAt( level, cell + w ));
	}

	private static boolean solidAt( Level level, int cell ) {
		// Cells outside the map count as solid, so a cell on the top or bottom row needs only one
		// solid side to be a hallway.
		return cell < 0 || cell >= level.length()
				|| (Terrain.flags[level.map[cell]] & Terrain.SOLID) != 0;
	}

	/**
	 * A random patch of the map covering about the given share of it: random noise, blurred over
	 * each cell's 3x3 block once per smoothness step (more steps, bigger clumps), of which the
	 * highest cells are set.
	 */
	public static boolean[] patch( int w, int h, float fill, int smoothness ) {
		int length = w * h;
		float[] cur = new float[length];
		for (int i = 0; i < length; i++) {
			cur[i] = Random.Float();
		}

		float[] next = new float[length];
		// Each pass averages a cell's 3x3 block. Border cells average fewer neighbours because
		// count only includes cells inside the grid.
		for (int pass = 0; pass < smoothness; pass++) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					float sum = 0;
					int count = 0;
					for (int j = -1; j <= 1; j++) {
						for (int k = -1; k <= 1; k++) {
							int nx = x + k;
							int ny = y + j;
							if (nx >= 0 && ny >= 0 && nx < w && ny < h) {
								sum += cur[nx + ny * w];
								count++;
							}
						}
					}
					next[x + y * w] = sum / count;
				}
			}
			// Swapping the buffers lets the next pass read this pass's result without allocating a
			// new array.
			float[] tmp = cur;
			cur = next;
			next = tmp;
		}

		boolean[] result = new boolean[length];
		// An empty grid or a non-positive fill returns a mask with nothing set.
		if (length == 0 || fill <= 0) {
			return result;
		}

		float[] sorted = cur.clone();
		java.util.Arrays.sort( sorted );
		// With 100 cells and fill 0.3, cut = round(70) = 70, and the cells at or above sorted[70]
		// are set: about 30 of them, more if values tie. The clamp keeps the index in range, and a
		// fill of 1 or more sets every cell.
		int cut = Math.min( length - 1, Math.max( 0, Math.round( (1f - fill) * length ) ) );
		float threshold = sorted[cut];
		for (int i = 0; i < length; i++) {
			result[i] = fill >= 1 || cur[i] >= threshold;
		}
		return result;
	}
}
