package com.obletra.shatteredpixeldungeon.tiles;

import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.watabou.utils.Random;
import com.watabou.utils.SparseArray;

/**
 * The layout of a level's tile sheet (16 frames of 16x16 per row) and the choice of frame for each
 * terrain. Row 0 holds the ground, row 1 the flat (seen from above) solid tiles, row 2 the ways in
 * and out and row 3 the raised tops of tall grass.
 */
public class DungeonTileSheet {

	private static final int WIDTH = 16;

	private static int xy( int x, int y ) {
		return x - 1 + (y - 1) * WIDTH;
	}

	// ground
	public static final int GROUND          = xy( 1, 1 );
	public static final int FLOOR           = GROUND + 0;
	public static final int FLOOR_DECO      = GROUND + 1;
	public static final int GRASS           = GROUND + 2;
	public static final int EMBERS          = GROUND + 3;
	public static final int FLOOR_SP        = GROUND + 4;
	public static final int FLOOR_ALT_1     = GROUND + 5;
	public static final int FLOOR_ALT_2     = GROUND + 6;
	public static final int EMBERS_ALT      = GROUND + 7;
	public static final int GRASS_ALT       = GROUND + 8;
	public static final int PEDESTAL        = GROUND + 9;
	public static final int EMPTY_WELL      = GROUND + 10;
	public static final int WELL            = GROUND + 11;
	public static final int ALCHEMY         = GROUND + 12;
	public static final int CHASM           = GROUND + 13;
	public static final int WATER           = GROUND + 14;
	public static final int INACTIVE_TRAP   = GROUND + 15;

	// flat solid tiles
	public static final int FLAT            = xy( 1, 2 );
	public static final int FLAT_WALL       = FLAT + 0;
	public static final int FLAT_WALL_DECO  = FLAT + 1;
	public static final int FLAT_BOOKSHELF  = FLAT + 2;
	public static final int FLAT_DOOR       = FLAT + 3;
	public static final int FLAT_DOOR_OPEN  = FLAT + 4;
	public static final int FLAT_DOOR_LOCKED= FLAT + 5;
	public static final int FLAT_DOOR_CRYSTAL=FLAT + 6;
	public static final int FLAT_BARRICADE  = FLAT + 7;
	public static final int FLAT_STATUE     = FLAT + 8;
	public static final int FLAT_STATUE_SP  = FLAT + 9;
	public static final int FLAT_HIGH_GRASS = FLAT + 10;
	public static final int FLAT_FURROWED_GRASS = FLAT + 11;
	public static final int FLAT_REGION_DECO    = FLAT + 12;
	public static final int FLAT_REGION_DECO_ALT= FLAT + 13;
	public static final int FLAT_SHELF      = FLAT + 14;
	public static final int FLAT_TREE       = FLAT + 15;

	// ways in and out, and the blocking decoration
	public static final int STAIRS          = xy( 1, 3 );
	public static final int ENTRANCE        = STAIRS + 0;
	public static final int EXIT            = STAIRS + 1;
	public static final int LOCKED_EXIT     = STAIRS + 2;
	public static final int UNLOCKED_EXIT   = STAIRS + 3;
	public static final int ENTRANCE_SP     = STAIRS + 4;
	public static final int BLOCKING_DECO   = STAIRS + 5;

	// the raised tops of tall grass, drawn over what stands in it
	public static final int RAISED          = xy( 1, 4 );
	public static final int RAISED_HIGH_GRASS       = RAISED + 0;
	public static final int RAISED_HIGH_GRASS_ALT   = RAISED + 1;
	public static final int RAISED_FURROWED_GRASS   = RAISED + 2;
	public static final int RAISED_FURROWED_GRASS_ALT = RAISED + 3;

	private static final SparseArray<Integer> directVisuals = new SparseArray<>();
	static {
		directVisuals.put( Terrain.CHASM,           CHASM );
		directVisuals.put( Terrain.EMPTY,           FLOOR );
		directVisuals.put( Terrain.GRASS,           GRASS );
		directVisuals.put( Terrain.EMPTY_WELL,      EMPTY_WELL );
		directVisuals.put( Terrain.WALL,            FLAT_WALL );
		directVisuals.put( Terrain.DOOR,            FLAT_DOOR );
		directVisuals.put( Terrain.OPEN_DOOR,       FLAT_DOOR_OPEN );
		directVisuals.put( Terrain.ENTRANCE,        ENTRANCE );
		directVisuals.put( Terrain.EXIT,            EXIT );
		directVisuals.put( Terrain.EMBERS,          EMBERS );
		directVisuals.put( Terrain.LOCKED_DOOR,     FLAT_DOOR_LOCKED );
		directVisuals.put( Terrain.PEDESTAL,        PEDESTAL );
		directVisuals.put( Terrain.WALL_DECO,       FLAT_WALL_DECO );
		directVisuals.put( Terrain.BARRICADE,       FLAT_BARRICADE );
		directVisuals.put( Terrain.EMPTY_SP,        FLOOR_SP );
		directVisuals.put( Terrain.HIGH_GRASS,      FLAT_HIGH_GRASS );
		directVisuals.put( Terrain.SECRET_DOOR,     FLAT_WALL );
		directVisuals.put( Terrain.SECRET_TRAP,     FLOOR );
		directVisuals.put( Terrain.TRAP,            FLOOR );
		directVisuals.put( Terrain.INACTIVE_TRAP,   INACTIVE_TRAP );
		directVisuals.put( Terrain.EMPTY_DECO,      FLOOR_DECO );
		directVisuals.put( Terrain.LOCKED_EXIT,     LOCKED_EXIT );
		directVisuals.put( Terrain.UNLOCKED_EXIT,   UNLOCKED_EXIT );
		directVisuals.put( 23,                      BLOCKING_DECO );
		directVisuals.put( Terrain.WELL,            WELL );
		directVisuals.put( Terrain.STATUE,          FLAT_STATUE );
		directVisuals.put( Terrain.STATUE_SP,       FLAT_STATUE_SP );
		directVisuals.put( Terrain.BOOKSHELF,       FLAT_BOOKSHELF );
		directVisuals.put( Terrain.ALCHEMY,         ALCHEMY );
		directVisuals.put( Terrain.WATER,           WATER );
		directVisuals.put( Terrain.FURROWED_GRASS,  FLAT_FURROWED_GRASS );
		directVisuals.put( Terrain.CRYSTAL_DOOR,    FLAT_DOOR_CRYSTAL );
		directVisuals.put( Terrain.REGION_DECO,     FLAT_REGION_DECO );
		directVisuals.put( Terrain.REGION_DECO_ALT, FLAT_REGION_DECO_ALT );
		directVisuals.put( Terrain.ENTRANCE_SP,     ENTRANCE_SP );
		directVisuals.put( 99,                      FLOOR );
		directVisuals.put( 100,                     FLOOR );
		directVisuals.put( 101,                     FLAT_TREE );
	}

	/**
	 * A number from 0 to 99 for every cell, fixed by the level's seed, that picks between the
	 * variants of a tile (a value of 50 or more takes the second one).
	 */
	public static int[] tileVariance;

	public static void setupVariance( int size, long seed ) {
		Random.pushGenerator( seed );

		tileVariance = new int[size];
		for (int i = 0; i < tileVariance.length; i++) {
			tileVariance[i] = Random.Int( 100 );
		}

		Random.popGenerator();
	}

	// tiles that join up with walls: walls themselves, hidden doors and bookshelves
	public static boolean wallStitcheable( int tile ) {
		return tile == Terrain.WALL
				|| tile == Terrain.WALL_DECO
				|| tile == Terrain.SECRET_DOOR
				|| tile == Terrain.BOOKSHELF;
	}

	// the frame of a cell's terrain, with the variants of floor, grass and embers
	public static int getVisual( int pos, int tile ) {
		Integer visual = directVisuals.get( tile );
		if (visual == null) {
			return -1;
		}
		boolean alt = tileVariance != null && pos >= 0 && pos < tileVariance.length && tileVariance[pos] >= 50;
		switch (tile) {
			case Terrain.EMPTY:
				if (tileVariance != null && pos < tileVariance.length) {
					if (tileVariance[pos] >= 95) return FLOOR_ALT_2;
					if (tileVariance[pos] >= 90) return FLOOR_ALT_1;
				}
				return FLOOR;
			case Terrain.GRASS:
				return alt ? GRASS_ALT : GRASS;
			case Terrain.EMBERS:
				return alt ? EMBERS_ALT : EMBERS;
			default:
				return visual;
		}
	}

	// the raised top a tile shows over what stands on it, -1 for tiles without one
	public static int getRaisedVisual( int pos, int tile ) {
		boolean alt = tileVariance != null && pos >= 0 && pos < tileVariance.length && tileVariance[pos] >= 50;
		switch (tile) {
			case Terrain.HIGH_GRASS:
				return alt ? RAISED_HIGH_GRASS_ALT : RAISED_HIGH_GRASS;
			case Terrain.FURROWED_GRASS:
				return alt ? RAISED_FURROWED_GRASS_ALT : RAISED_FURROWED_GRASS;
			default:
				return -1;
		}
	}
}
