/*
 * Walks the hero from an ordinary floor up into the attic branch and back down. It checks the
 * hidden shelf that leads there and the rules that decide which floors may hold one. The shared
 * take helper is also used by the clock tower tests in this package.
 */
package com.obletra.shatteredpixeldungeon.levels.subfloor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.RegularLevel;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static org.junit.Assert.*;

/** The attic (branch 10): a hidden shelf on an ordinary floor, found by searching, leads up to it. */
public class SubFloorTest {

	/**
	 * Activates a transition for the hero and fails if it is null or refused; it then steps once
	 * and waits up to 30 steps for the game scene of the new floor.
	 */
	static void take( LevelTransition transition ) {
		assertNotNull( transition );
		assertTrue( Dungeon.level.activateTransition( Dungeon.hero, transition ) );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 30 );
	}

	@Test
	public void hiddenShelfLeadsToTheAtticAndBack() {
		TestGame.newGame( HeroClass.ROGUE );
		Dungeon.seed = 11;
		take( new LevelTransition( Dungeon.level, Dungeon.level.exit(), LevelTransition.Type.REGULAR_EXIT,
				3, 2, LevelTransition.Type.REGULAR_ENTRANCE ) );
		Level floor = Dungeon.level;
		assertTrue( SubFloors.eligible( 3, 2 ) );
		// When generation placed no hidden entrance for this seed, one is placed by hand so the
		// rest of the test still runs.
		if (floor.subEntrance == -1) {
			SubFloors.placeEntrance( (RegularLevel) floor, 10 );
		}
		int shelf = floor.subEntrance;
		assertTrue( shelf != -1 );
		assertTrue( floor.secret[shelf] );
		// While the shelf is still secret it offers no way up.
		assertNull( SubFloors.entranceTransition( floor ) );

		Hero hero = Dungeon.hero;
		hero.pos = SubFloors.frontCell( floor, shelf );
		// Searching from the cell in front of the shelf reveals it, which creates the transition
		// on the hero's own cell.
		hero.search( true );
		assertTrue( floor.subEntranceFound );
		assertFalse( floor.secret[shelf] );
		LevelTransition up = SubFloors.entranceTransition( floor );
		assertEquals( hero.pos, up.cell() );
		assertTrue( up.inside( shelf ) );

		take( up );
		assertTrue( Dungeon.level instanceof AtticLevel );
		AtticLevel attic = (AtticLevel) Dungeon.level;
		assertEquals( 10, Dungeon.branch );
		// The attic keeps the parent floor's depth and changes only the branch.
		assertEquals( 3, Dungeon.depth );
		LevelTransition hatch = attic.hatchTransition();
		assertEquals( hatch.cell(), hero.pos );
		assertTrue( attic.relicChest != -1 );
		assertEquals( 2, attic.relicOffer.choices.size() );
		assertFalse( attic.unrummagedCrates().isEmpty() );
		PathFinder.buildDistanceMap( hero.pos, attic.passable );
		// The relic chest must be reachable from where the hero lands.
		assertTrue( PathFinder.distance[attic.relicChest] < Integer.MAX_VALUE );

		// back down through the hatch: the parent floor is loaded with its found entrance
		take( hatch );
		assertEquals( 2, Dungeon.branch );
		assertEquals( 3, Dungeon.depth );
		assertTrue( Dungeon.level.subEntranceFound );
		assertEquals( shelf, Dungeon.level.subEntrance );
		assertEquals( SubFloors.entranceTransition( Dungeon.level ).cell(), hero.pos );
	}

	@Test
	public void onlyOrdinaryFloorsMayHideAnAttic() {
		// Depths 1 and 5 of branch 2 and depth 26 of branch 0 are refused, as is depth 3 of the
		// attic's own branch 10, while depth 24 of branch 0 is allowed.
		assertFalse( SubFloors.eligible( 1, 2 ) );
		assertFalse( SubFloors.eligible( 5, 2 ) );
		assertFalse( SubFloors.eligible( 26, 0 ) );
		assertFalse( SubFloors.eligible( 3, 10 ) );
		assertTrue( SubFloors.eligible( 24, 0 ) );
	}
}
