package com.obletra.shatteredpixeldungeon.levels;

/**
 * The tile values of a level map and the flags of each. The numbers are the ones the map data,
 * saves and the code that reads map cells use, so they must never change. Tiles without a name
 * here (23, 35, 36, the shelves and trees) are set by their numbers in the files that use them.
 */
public class Terrain {

	public static final int CHASM			= 0;
	public static final int EMPTY			= 1;
	public static final int GRASS			= 2;
	public static final int EMPTY_WELL		= 3;
	public static final int WALL			= 4;
	public static final int DOOR			= 5;
	public static final int OPEN_DOOR		= 6;
	public static final int ENTRANCE		= 7;
	public static final int EXIT			= 8;
	public static final int EMBERS			= 9;
	public static final int LOCKED_DOOR		= 10;
	public static final int PEDESTAL		= 11;
	public static final int WALL_DECO		= 12;
	public static final int BARRICADE		= 13;
	public static final int EMPTY_SP		= 14;
	public static final int HIGH_GRASS		= 15;
	public static final int SECRET_DOOR		= 16;
	public static final int SECRET_TRAP		= 17;
	public static final int TRAP			= 18;
	public static final int INACTIVE_TRAP	= 19;
	public static final int EMPTY_DECO		= 20;
	public static final int LOCKED_EXIT		= 21;
	public static final int UNLOCKED_EXIT	= 22;
	// 23: a decoration that blocks the way (forest stumps, gates)
	public static final int WELL			= 24;
	public static final int STATUE			= 25;
	public static final int STATUE_SP		= 26;
	public static final int BOOKSHELF		= 27;
	public static final int ALCHEMY			= 28;
	public static final int WATER			= 29;
	public static final int FURROWED_GRASS	= 30;
	public static final int CRYSTAL_DOOR	= 31;
	public static final int REGION_DECO		= 33;
	public static final int REGION_DECO_ALT	= 34;
	public static final int ENTRANCE_SP		= 37;
	// 99 and 100: wall shelves, empty and stocked; 101: a tree

	public static final int PASSABLE		= 0x01;
	public static final int LOS_BLOCKING	= 0x02;
	public static final int FLAMABLE		= 0x04;
	public static final int SECRET			= 0x08;
	public static final int SOLID			= 0x10;
	public static final int AVOID			= 0x20;
	public static final int LIQUID			= 0x40;
	public static final int PIT				= 0x80;

	public static final int[] flags = new int[256];
	static {
		flags[CHASM]		= AVOID	| PIT;
		flags[EMPTY]		= PASSABLE;
		flags[GRASS]		= PASSABLE | FLAMABLE;
		flags[EMPTY_WELL]	= PASSABLE;
		flags[WATER]		= PASSABLE | LIQUID;
		flags[WALL]			= LOS_BLOCKING | SOLID;
		flags[DOOR]			= PASSABLE | LOS_BLOCKING | FLAMABLE | SOLID;
		flags[OPEN_DOOR]	= PASSABLE | FLAMABLE;
		flags[ENTRANCE]		= PASSABLE;
		flags[ENTRANCE_SP]	= flags[ENTRANCE];
		flags[EXIT]			= PASSABLE;
		flags[EMBERS]		= PASSABLE;
		flags[LOCKED_DOOR]	= LOS_BLOCKING | SOLID;
		flags[CRYSTAL_DOOR]	= SOLID;
		flags[PEDESTAL]		= PASSABLE;
		flags[WALL_DECO]	= flags[WALL];
		flags[BARRICADE]	= FLAMABLE | SOLID | LOS_BLOCKING;
		flags[EMPTY_SP]		= flags[EMPTY];
		flags[HIGH_GRASS]	= PASSABLE | LOS_BLOCKING | FLAMABLE;
		flags[FURROWED_GRASS]= flags[HIGH_GRASS];

		flags[SECRET_DOOR]	= flags[WALL] | SECRET;
		flags[SECRET_TRAP]	= flags[EMPTY] | SECRET;
		flags[TRAP]			= PASSABLE | AVOID;
		flags[INACTIVE_TRAP]= flags[EMPTY];

		flags[EMPTY_DECO]	= flags[EMPTY];
		flags[LOCKED_EXIT]	= SOLID;
		flags[UNLOCKED_EXIT]= PASSABLE;
		flags[23]			= SOLID;
		flags[WELL]			= PASSABLE | AVOID;
		flags[STATUE]		= SOLID;
		flags[STATUE_SP]	= flags[STATUE];
		flags[BOOKSHELF]	= flags[BARRICADE];
		flags[ALCHEMY]		= SOLID;
		flags[REGION_DECO]	= flags[STATUE];
		flags[REGION_DECO_ALT] = flags[STATUE];

		flags[99]			= PASSABLE;
		flags[100]			= PASSABLE;
		flags[101]			= LOS_BLOCKING | SOLID | FLAMABLE;
	}

	/** The tile a hidden one turns into once found: secret doors become doors, hidden traps traps. */
	public static int discover( int terr ) {
		switch (terr) {
			case SECRET_DOOR:
				return DOOR;
			case SECRET_TRAP:
				return TRAP;
			default:
				return terr;
		}
	}

}
