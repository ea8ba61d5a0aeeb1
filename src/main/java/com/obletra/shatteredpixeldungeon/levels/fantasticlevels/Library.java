/*
 * Defines a fixed, hand-made level rather than a generated one. build copies a static 24-by-25
 * row-major grid, sets the entrance and exit cells and registers the exit transition. create runs
 * the parent setup, then takes every Shelf decoration out of both custom tile lists and puts an
 * anvil and a cauldron on the first two shelf cells in sorted order, rebuilding the flag maps
 * afterwards. Items are only bones remains dropped one row above the entrance, mobs are three
 * fixed placements, and respawns go to that same cell above the entrance.
 */
package com.obletra.shatteredpixeldungeon.levels.fantasticlevels;

import comparators.IntOrderComparator;

import com.obletra.shatteredpixeldungeon.Bones;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Liyef;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Norden;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Rika;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.AnvilTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.CauldronTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.Shelf;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class Library extends Level {

	/**
	 * Boxed Short tile codes; Java unboxes and widens each one to int inside the pre_map
	 * initializer and when create writes TILE_FOURTEEN into map, so only the numeric value
	 * matters.
	 */
	private static final Short TILE_FOUR = Short.valueOf((short) 4);
	private static final Short TILE_ONE = Short.valueOf((short) 1);
	private static final Short TILE_FOURTEEN = Short.valueOf((short) 14);
	private static final Short TILE_EIGHT = Short.valueOf((short) 8);
	private static final Short TILE_TWENTY_SEVEN = Short.valueOf((short) 27);
	private static final Short TILE_SEVEN = Short.valueOf((short) 7);
	private static final Short TILE_TWO = Short.valueOf((short) 2);
	private static final Short TILE_TWENTY_FIVE = Short.valueOf((short) 25);
	private static final Short TILE_TWENTY_SIX = Short.valueOf((short) 26);
	private static final Short TILE_ELEVEN = Short.valueOf((short) 11);
	private static final Short TILE_NINETY_NINE = Short.valueOf((short) 99);
	private static final Short TILE_HUNDRED = Short.valueOf((short) 100);

	/**
	 * Row-major template, 24 columns by 25 rows: cell index = row * 24 + column, so 35 is row 1,
	 * column 11. The array is static and shared by every instance, so build gives the level a
	 * clone and never the array itself.
	 */
	private static final int[] pre_map = new int[]{TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_SEVEN, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_NINETY_NINE, TILE_NINETY_NINE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_FOUR, TILE_FOUR, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_FOUR, TILE_FOUR, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOURTEEN, TILE_FOURTEEN, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOURTEEN, TILE_FOURTEEN, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_TWO, TILE_TWO, TILE_FOUR, TILE_FOURTEEN, TILE_FOURTEEN, TILE_FOUR, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_FOUR, TILE_FOURTEEN, TILE_FOURTEEN, TILE_FOUR, TILE_TWO, TILE_TWO, TILE_TWO, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_ONE, TILE_TWO, TILE_FOUR, TILE_FOURTEEN, TILE_FOURTEEN, TILE_FOUR, TILE_TWO, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWO, TILE_FOUR, TILE_FOURTEEN, TILE_FOURTEEN, TILE_FOUR, TILE_TWO, TILE_ONE, TILE_ONE, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_TWO, TILE_TWO, TILE_FOUR, TILE_FOURTEEN, TILE_FOURTEEN, TILE_FOUR, TILE_TWO, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWO, TILE_TWO, TILE_FOUR, TILE_FOURTEEN, TILE_FOURTEEN, TILE_FOUR, TILE_TWO, TILE_TWO, TILE_ONE, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ONE, TILE_FOUR, TILE_FOUR, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWO, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWO, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWO, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWO, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWO, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ELEVEN, TILE_TWENTY_SIX, TILE_TWENTY_FIVE, TILE_ELEVEN, TILE_ONE, TILE_ONE, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_FOUR, TILE_FOUR, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_ONE, TILE_ONE, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ELEVEN, TILE_TWENTY_SIX, TILE_TWENTY_FIVE, TILE_ELEVEN, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_ONE, TILE_ONE, TILE_FOUR, TILE_FOUR, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ELEVEN, TILE_TWENTY_FIVE, TILE_TWENTY_SIX, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWO, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ELEVEN, TILE_TWENTY_FIVE, TILE_TWENTY_SIX, TILE_ELEVEN, TILE_ONE, TILE_ONE, TILE_TWO, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWO, TILE_TWO, TILE_TWO, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ELEVEN, TILE_TWENTY_SIX, TILE_TWENTY_FIVE, TILE_ELEVEN, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWO, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_ONE, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_FOUR, TILE_FOUR, TILE_TWENTY_SEVEN, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_FOUR, TILE_FOUR, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWO, TILE_TWO, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWO, TILE_TWO, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWO, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWO, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_TWO, TILE_TWO, TILE_TWO, TILE_TWO, TILE_TWO, TILE_TWO, TILE_TWO, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWO, TILE_TWENTY_FIVE, TILE_FOUR, TILE_FOUR, TILE_TWENTY_SEVEN, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ONE, TILE_ELEVEN, TILE_TWENTY_FIVE, TILE_FOUR, TILE_FOUR, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_EIGHT, TILE_TWO, TILE_TWO, TILE_TWO, TILE_TWO, TILE_TWENTY_SEVEN, TILE_TWENTY_SEVEN, TILE_TWO, TILE_TWO, TILE_TWO, TILE_TWENTY_SEVEN, TILE_TWO, TILE_TWO, TILE_TWO, TILE_TWO, TILE_TWENTY_SEVEN, TILE_TWO, TILE_TWO, TILE_TWENTY_FIVE, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR, TILE_FOUR};

	public Library() {
		// Two colour values in 0xRRGGBB form, stored in fields inherited from Level.
		color1 = 0x534F3E;
		color2 = 0xB9D661;
	}

	@Override
	public Actor addRespawner() {
		return null;
	}

	@Override
	public boolean build() {
		// Every hard-coded cell in this class assumes width 24; changing the size shifts them all,
		// e.g. entrance 556 is row 23, column 4 only because 23 * 24 + 4 = 556.
		setSize(24, 25);

		// Cloning keeps the anvil and cauldron writes made later in create from changing pre_map,
		// which would otherwise carry into every later Library.
		map = pre_map.clone();

		entrance = 556;
		exit = 35;
		// The exit cell is held both in exit and in this REGULAR_EXIT transition at the same index
		// 35; keep the two equal if it moves.
		transitions.add(new LevelTransition(this, 35, LevelTransition.Type.REGULAR_EXIT));

		// The layout is fixed, so building cannot fail and always reports success.
		return true;
	}

	@Override
	public void create() {
		// The shelf scan below works on whatever customWalls and customTiles hold once the parent
		// setup returns.
		super.create();

		// replace all shelves with an anvil and a cauldron on the first two shelf cells
		ArrayList<Shelf> shelves = new ArrayList<>();
		// Holds shelf positions gathered alongside shelves; only this list is sorted, so the order
		// in which shelves were collected does not matter.
		ArrayList<Integer> cells = new ArrayList<>();
		for (CustomTilemap customTile : customWalls){
			if (customTile instanceof Shelf){
				shelves.add((Shelf)customTile);
				cells.add(((Shelf)customTile).cell);
			}
		}
		for (CustomTilemap customTile : customTiles){
			if (customTile instanceof Shelf){
				shelves.add((Shelf)customTile);
				cells.add(((Shelf)customTile).cell);
			}
		}
		// The sort decides which shelf cell gets the anvil (index 0) and which the cauldron (index
		// 1); the comparator argument sets that order.
		cells.sort(new IntOrderComparator(1));
		// Each shelf is removed from both lists whichever one it came from; calling remove on a
		// list that lacks it just returns false.
		for (Shelf shelf : shelves){
			customWalls.remove(shelf);
			customTiles.remove(shelf);
			
		}
		// With three or more shelf cells, only the first two get a tile: the rest lose their
		// decoration but keep their map value. With no shelves, nothing is placed.
		if (cells.size()>=2) {
			map[cells.get(0)] = TILE_FOURTEEN;
			map[cells.get(1)] = TILE_FOURTEEN;
			customTiles.add(new AnvilTile(cells.get(0), width()));
			customTiles.add(new CauldronTile(cells.get(1), width()));
		} else if (cells.size()==1) {
			// A single shelf gets only the anvil; no cauldron is created.
			map[cells.get(0)] = TILE_FOURTEEN;
			customTiles.add(new AnvilTile(cells.get(0), width()));
		}
		// the flags were built before the anvil and cauldron stood there
		buildFlagMaps();

	}

	@Override
	public void createItems() {
		// Bones draws run on a pushed generator seeded by one Random.Long(); popGenerator at the
		// end restores the previous one, so the main sequence advances by that single draw however
		// many items drop.
		Random.pushGenerator(Random.Long());
		ArrayList<Item> bonesItems = Bones.get();
		// A null result means there are no remains to place, and the level then gets no items at
		// all.
		if (bonesItems != null) {
			for (Item i : bonesItems) {
				// Every bones item lands on entrance() - width(), the cell one row above the
				// entrance (556 - 24 = 532), as a REMAINS heap that is haunted if cursed.
				drop(i, entrance() - width() ).setHauntedIfCursed().type = Heap.Type.REMAINS;
			}
		}
		Random.popGenerator();
	}

	@Override
	public Mob createMob() {
		// Returns no mob for this level, so it supplies no random mob of its own.
		return null;
	}

	@Override
	public void createMobs() {
		// Fixed cells at width 24: 349 is row 14, column 13; 59 and 60 are row 2, columns 11 and
		// 12, so 59 sits directly below the exit at 35.
		Mob mob = new Norden();
		mob.pos = 349;
		mobs.add(mob);
		mob = new Liyef();
		mob.pos = 60;
		mobs.add(mob);
		mob = new Rika();
		mob.pos = 59;
		mobs.add(mob);
	}

	@Override
	public int randomRespawnCell( Char c ) {
		// Ignores c: every respawn goes to cell 532, the same cell the bones items drop on.
		return entrance() - width();
	}

	@Override
	public String tilesTex() {
		// Texture asset path for this level's tiles.
		return "environment/tiles_library.png";
	}

	@Override
	public String waterTex() {
		// Texture asset path for this level's water.
		return "environment/water4.png";
	}
}
