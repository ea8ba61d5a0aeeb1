/*
 * Drives the custom room generator's static state through real floor generation and through
 * saving. The run's list of rooms starts as the default set, and each room placed on a floor is
 * taken off it. A room can be forced by narrowing the list and raising the spawn chance. Because
 * the list and the chance are static, each test sets or restores them itself.
 */
package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.RegularLevel;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.LaboratoryRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.OrchardRoom;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;

/** The run's own special rooms: each comes once a run, through the floors' special room choice. */
public class CustomRoomGeneratorTest {

	/**
	 * Builds a floor of branch 2 at the given depth from the current seed and makes it the current
	 * level.
	 */
	private static Level build( int depth ) {
		Dungeon.depth = depth;
		Dungeon.branch = 2;
		Level level = Dungeon.newLevel();
		Dungeon.level = level;
		return level;
	}

	/**
	 * Maps every cell to its room and gathers the rooms in a set, which drops the repeats that the
	 * many cells of one room give; cells outside any room give null and are skipped. The cast
	 * fails on a floor that is not a regular level.
	 */
	private static HashSet<Room> rooms( Level level ) {
		HashSet<Room> rooms = new HashSet<>();
		for (int i = 0; i < level.length(); i++) {
			Room r = ((RegularLevel) level).room( i );
			if (r != null) rooms.add( r );
		}
		return rooms;
	}

	@Test
	public void eachRunRoomComesOnceAcrossTheFloors() {
		TestGame.newGame( HeroClass.HUNTRESS );
		assertEquals( new HashSet<>( CustomRoomGenerator.DEFAULT_CUSTOM_ROOMS ), new HashSet<>( CustomRoomGenerator.runRooms ) );
		ArrayList<Class<?>> seen = new ArrayList<>();
		// Depths 5, 10 and 15 are not built.
		for (int depth : new int[]{ 1, 2, 3, 4, 6, 7, 8, 9, 11, 12, 13, 14 }) {
			for (Room r : rooms( build( depth ) )) {
				if (CustomRoomGenerator.DEFAULT_CUSTOM_ROOMS.contains( r.getClass() )) seen.add( r.getClass() );
			}
		}
		// No run room appears twice, and those placed plus those left make the four of the
		// starting list, so each placement takes its room off the list.
		assertEquals( new HashSet<>( seen ).size(), seen.size() );
		assertEquals( 4, seen.size() + CustomRoomGenerator.runRooms.size() );
		assertFalse( seen.isEmpty() );
	}

	@Test
	public void bunkerIsLockedAndItsKeyLiesOutside() {
		TestGame.newGame( HeroClass.HUNTRESS );
		CustomRoomGenerator.runRooms = new ArrayList<>( Arrays.asList( BunkerRoom.class ) );
		// The chance is forced to 1 so the bunker is sure to be placed. It is put back in the
		// finally block even when generation throws, so later tests see the old value.
		float chance = CustomRoomGenerator.spawnChance;
		CustomRoomGenerator.spawnChance = 1f;
		Level level;
		try {
			level = build( 3 );
		} finally {
			CustomRoomGenerator.spawnChance = chance;
		}
		Room bunker = null;
		for (Room r : rooms( level )) if (r instanceof BunkerRoom) bunker = r;
		assertNotNull( bunker );
		// The first door among the bunker's connections is the one checked.
		Room.Door door = bunker.connected.values().iterator().next();
		assertEquals( Terrain.LOCKED_DOOR, level.map[level.pointToCell( door )] );

		boolean gun = false;
		int key = -1;
		for (Heap h : level.heaps.valueList()) {
			for (Item i : h.items) {
				if (i instanceof Firearm && bunker.inside( level.cellToPoint( h.pos ) )) gun = true;
				if (i instanceof IronKey) key = h.pos;
			}
		}
		assertTrue( gun );
		assertTrue( key != -1 );
		// The key must lie on a cell reachable from the entrance over passable cells.
		PathFinder.buildDistanceMap( level.entrance(), level.passable );
		assertTrue( PathFinder.distance[key] < Integer.MAX_VALUE );
	}

	@Test
	public void restoreKeepsOnlyKnownRoomsOnce() {
		Bundle bundle = new Bundle();
		CustomRoomGenerator.runRooms = new ArrayList<>( Arrays.asList( BunkerRoom.class, LaboratoryRoom.class, BunkerRoom.class, OrchardRoom.class ) );
		CustomRoomGenerator.storeRoomsInBundle( bundle );
		CustomRoomGenerator.restoreRoomsFromBundle( bundle );
		// Worked: from Bunker, Laboratory, Bunker, Orchard, the restore keeps Bunker and Orchard
		// in their first order, dropping the laboratory and the second bunker.
		assertEquals( Arrays.asList( BunkerRoom.class, OrchardRoom.class ), CustomRoomGenerator.runRooms );

		// A bundle with no stored list falls back to a full list of four rooms.
		CustomRoomGenerator.restoreRoomsFromBundle( new Bundle() );
		assertEquals( 4, CustomRoomGenerator.runRooms.size() );
	}
}
