/*
 * Builds branch-2 floors and a few branch-0 ones from fixed seeds, then checks their layout,
 * contents and save round trips. build writes seed, depth and branch into Dungeon and makes the
 * new level current; reachable floods distances over passable cells. The first test uses real
 * transitions from the Library hub's exit down to the forest and back. The others loop over seeds
 * to check trap tables, edge walls, entrance-to-exit paths, byte-level bundle round trips, jungle
 * decoration limits and clock tower tiles.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleCroc;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Imp;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Norden;
import com.obletra.shatteredpixeldungeon.levels.fantasticlevels.Library;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleLevel;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.AnvilTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.CauldronTile;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.Shelf;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintManager;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import java.util.HashSet;

import static org.junit.Assert.*;

/** The floors of branch 2 as the game builds them: the Library hub, forest, jungle, clock tower. */
public class LevelGenerationTest {

	/**
	 * The globals are set before Dungeon.newLevel, so the level is built for this seed, depth and
	 * branch. Each call replaces the level that the previous call made current.
	 */
	private static Level build( long seed, int depth, int branch ) {
		Dungeon.seed = seed;
		Dungeon.depth = depth;
		Dungeon.branch = branch;
		Level level = Dungeon.newLevel();
		Dungeon.level = level;
		return level;
	}

	/**
	 * Cells the flood from 'from' never reaches through passable cells keep distance
	 * Integer.MAX_VALUE.
	 */
	private static boolean reachable( Level level, int from, int to ) {
		PathFinder.buildDistanceMap( from, level.passable );
		return PathFinder.distance[to] != Integer.MAX_VALUE;
	}

	@Test
	public void libraryExitLeadsToTheForestAndBack() {
		TestGame.newGame( HeroClass.WARRIOR );
		// Seed 11 is set after newGame, so only floors built from here on use it.
		Dungeon.seed = 11;
		Level library = Dungeon.level;
		assertTrue( library instanceof Library );
		// The hub is 24 by 25 cells, 600 in all. The hero starts at cell 556, and Norden stands at
		// 349.
		assertEquals( 24 * 25, library.length() );
		assertEquals( 556, Dungeon.hero.pos );
		assertTrue( library.findMob( 349 ) instanceof Norden );
		int anvils = 0, cauldrons = 0;
		for (CustomTilemap t : library.customTiles) {
			if (t instanceof AnvilTile) anvils++;
			if (t instanceof CauldronTile) cauldrons++;
			assertFalse( t instanceof Shelf );
		}
		assertEquals( 1, anvils );
		assertEquals( 1, cauldrons );
		// createMob gives null, so the hub spawns no wandering mob.
		assertNull( library.createMob() );
		// A footprint at cell 532 marks the hub, so the return trip can show that its saved state
		// came back.
		SnowFootprintManager.getFootprints( library ).add( new SnowFootprintManager.Footprint( 532, 0, 0, 0, true, false, 5f ) );

		assertTrue( library.activateTransition( Dungeon.hero, library.getTransition( LevelTransition.Type.REGULAR_EXIT ) ) );
		// One step starts the transition; then steps run, at most 30, until the game scene is
		// shown again.
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 30 );
		Level forest = Dungeon.level;
		assertTrue( forest instanceof ForestLevel );
		assertEquals( 1, Dungeon.depth );
		assertEquals( 2, Dungeon.branch );
		assertEquals( forest.entrance(), Dungeon.hero.pos );
		// The hero arrives on the forest entrance, and the exit must be reachable from it.
		assertTrue( reachable( forest, forest.entrance(), forest.exit() ) );

		// back up: the saved hub is loaded, and the hero stands on its exit
		forest.activateTransition( Dungeon.hero, forest.getTransition( LevelTransition.Type.REGULAR_ENTRANCE ) );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 30 );
		assertTrue( Dungeon.level instanceof Library );
		// Back in the hub, the hero stands on cell 35, where the exit is, not on the start cell
		// 556.
		assertEquals( 35, Dungeon.hero.pos );
		assertTrue( Dungeon.level.findMob( 349 ) instanceof Norden );
		assertEquals( 532, SnowFootprintManager.getFootprints( Dungeon.level ).get( 0 ).cell );

		// and down again: the same forest floor comes back from the save
		int[] map = forest.map.clone();
		Dungeon.level.activateTransition( Dungeon.hero, Dungeon.level.getTransition( LevelTransition.Type.REGULAR_EXIT ) );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 30 );
		// The floor is a different object with the same map and trap count, so it was loaded again
		// with the same layout.
		assertNotSame( forest, Dungeon.level );
		assertArrayEquals( map, Dungeon.level.map );
		assertEquals( forest.traps.size(), Dungeon.level.traps.size() );
	}

	@Test
	public void forestFloorsUseTheForestTrapTables() {
		TestGame.newGame( HeroClass.WARRIOR );
		HashSet<Class<?>> first = new HashSet<>(), deeper = new HashSet<>();
		// Each of eight seeds builds depth 1 and depth 3 of branch 2. Depth 1 may draw only worn
		// dart and gripping traps; depth 3 must draw more than two kinds, all from ForestLevel's
		// trap table.
		for (long seed = 1; seed <= 8; seed++) {
			for (Trap t : build( seed, 1, 2 ).traps.valueList()) first.add( t.getClass() );
			for (Trap t : build( seed, 3, 2 ).traps.valueList()) deeper.add( t.getClass() );
		}
		HashSet<Class<?>> expected = new HashSet<>();
		expected.add( WornDartTrap.class );
		expected.add( GrippingTrap.class );
		assertEquals( expected, first );
		assertTrue( deeper.size() > 2 );
		for (Class<?> c : deeper) {
			// A fresh ForestLevel is made only to read its trap table.
			assertTrue( c.getSimpleName(), java.util.Arrays.asList( new ForestLevel().trapClasses() ).contains( c ) );
		}
	}

	@Test
	public void regularFloorsJoinEntranceAndExit() {
		TestGame.newGame( HeroClass.WARRIOR );
		// Pairs of depth and branch: six branch-2 floors and two branch-0 floors, each built with
		// seeds 1 to 4.
		int[][] floors = { {2, 2}, {4, 2}, {7, 2}, {9, 2}, {11, 2}, {14, 2}, {3, 0}, {17, 0} };
		for (long seed = 1; seed <= 4; seed++) {
			for (int[] f : floors) {
				Level level = build( seed, f[0], f[1] );
				String where = f[0] + "/" + f[1] + " seed " + seed;
				assertTrue( where, level instanceof RegularLevel );
				assertTrue( where, reachable( level, level.entrance(), level.exit() ) );
				for (int i = 0; i < level.length(); i++) {
					int x = i % level.width(), y = i / level.width();
					// Every cell on the outer ring of the map must be impassable, so no path leads
					// off the map.
					if (x == 0 || y == 0 || x == level.width() - 1 || y == level.height() - 1) {
						assertFalse( where + " edge " + i, level.passable[i] );
					}
				}
				// Every generated mob must stand on a passable cell.
				for (Mob m : level.mobs) {
					assertTrue( where, level.passable[m.pos] );
				}
			}
		}
	}

	@Test
	public void everyKindOfFloorSurvivesASave() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		// Twelve depth and branch pairs, including depth 0 of branch 2 and branches 10 and 11, all
		// built with seed 5.
		int[][] floors = { {0, 2}, {1, 2}, {5, 2}, {6, 2}, {10, 2}, {12, 2}, {15, 2}, {3, 10}, {12, 11}, {2, 0}, {16, 0}, {21, 0} };
		for (int[] f : floors) {
			Level level = build( 5, f[0], f[1] );
			// The level is written to bytes and read back, a full save and load without files.
			Bundle bundle = new Bundle();
			bundle.put( "level", level );
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			Bundle.write( bundle, out );
			Level copy = (Level) Bundle.read( new java.io.ByteArrayInputStream( out.toByteArray() ) ).get( "level" );
			String where = f[0] + "/" + f[1];
			// The copy must keep its class, its terrain and passability arrays, its entrance, and
			// the counts of transitions, mobs, heaps, traps and custom tiles.
			assertSame( where, level.getClass(), copy.getClass() );
			assertArrayEquals( where, level.map, copy.map );
			assertArrayEquals( where, level.passable, copy.passable );
			assertEquals( where, level.transitions.size(), copy.transitions.size() );
			assertEquals( where, level.entrance(), copy.entrance() );
			assertEquals( where, level.mobs.size(), copy.mobs.size() );
			assertEquals( where, level.heaps.size(), copy.heaps.size() );
			assertEquals( where, level.traps.size(), copy.traps.size() );
			assertEquals( where, level.customTiles.size(), copy.customTiles.size() );
		}
	}

	@Test
	public void jungleFloorsKeepTheirDecorationRules() {
		TestGame.newGame( HeroClass.WARRIOR );
		for (long seed = 1; seed <= 6; seed++) {
			// seed % 4 cycles the depth through 6 to 9; e.g. seed 5 builds depth 7.
			Level level = build( seed, 6 + (int) (seed % 4), 2 );
			assertTrue( level instanceof JungleLevel );
			int w = level.width();
			int[] map = level.map;
			// The loop skips the first row plus one cell and the last row plus one cell, so i - 1,
			// i + 1, i - w and i + w in the door check stay inside the map.
			for (int i = w + 1; i < level.length() - w - 1; i++) {
				if (map[i] == Terrain.REGION_DECO) {
					// A run is three mounds in a row or column. i % w < w - 2 keeps the row check
					// from wrapping onto the next line; e.g. with w 30, x 27 checks x 28 and 29.
					boolean row = i % w < w - 2 && map[i + 1] == Terrain.REGION_DECO && map[i + 2] == Terrain.REGION_DECO;
					// The column check guards i + 2 * w against the end of the map, since the loop
					// only keeps i + w inside.
					boolean col = i + 2 * w < level.length() && map[i + w] == Terrain.REGION_DECO && map[i + 2 * w] == Terrain.REGION_DECO;
					assertFalse( "run of mounds at " + i, row || col );
				}
				if (map[i] == Terrain.EMPTY_DECO) {
					// Decorated floor may not touch a closed door on any of its four orthogonal
					// sides.
					for (int n : new int[]{ i - 1, i + 1, i - w, i + w }) {
						assertNotEquals( "decorated floor by a door at " + i, Terrain.DOOR, map[n] );
					}
				}
			}
			for (Mob m : level.mobs) {
				// Each jungle croc must stand on water.
				if (m instanceof JungleCroc) assertTrue( level.water[m.pos] );
			}
		}
	}

	@Test
	public void clockTowerFloorsHaveNoImpAndSplitTheirTiles() {
		TestGame.newGame( HeroClass.WARRIOR );
		// Seed 3 at depths 12 and 13 of branch 2 builds the clock tower. Its tile texture names
		// hold 'upper' and 'lower', and neither floor may hold an Imp.
		Level upper = build( 3, 12, 2 );
		assertTrue( upper instanceof ClockTowerLevel );
		assertTrue( upper.tilesTex().contains( "upper" ) );
		for (Mob m : upper.mobs) assertFalse( m instanceof Imp );
		Level lower = build( 3, 13, 2 );
		assertTrue( lower.tilesTex().contains( "lower" ) );
		for (Mob m : lower.mobs) assertFalse( m instanceof Imp );
	}
}
