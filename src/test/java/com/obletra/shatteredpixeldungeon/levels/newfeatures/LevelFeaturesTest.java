/*
 * Builds real floors through the game's own level generation and checks two props placed as custom
 * tiles. One is a wishing well whose price is paid in gold and must survive leaving and
 * re-entering its floor. The other is a shelf that opens a window when tapped, but gives way to an
 * attack when a foe stands on it. Both tests move between floors through transitions and then wait
 * for the game scene, so each assertion sees a fully loaded level.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newrooms.CustomRoomGenerator;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.windows.WndShelf;
import com.obletra.shatteredpixeldungeon.windows.WndStockedShelf;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.items.traits.InnateTraitsTest.ratAt;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.pressBack;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.shown;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.takeStairs;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.tapCell;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.walkTo;

import static org.junit.Assert.*;

/** Props standing on cells of a floor: they block the way and answer a tap next to them. */
public class LevelFeaturesTest {

	/**
	 * Returns the first custom tile of the wanted class in the level's list, or null when the
	 * floor has none; callers that use the result expect the prop to be there.
	 */
	private static <T extends CustomTilemap> T find( Level level, Class<T> cls ) {
		for (CustomTilemap t : level.customTiles) {
			if (cls.isInstance( t )) return cls.cast( t );
		}
		return null;
	}

	@Test
	public void wishingWellPriceDoublesAndIsKept() {
		TestGame.newGame( HeroClass.WARRIOR );
		long seed = 1;
		// Probes seeds 1 to 39 by building depth 3 of branch 2 directly, without entering it, and
		// stops at the first seed whose floor holds a well.
		for (;; seed++) {
			assertTrue( "no wishing well in 40 floors", seed < 40 );
			// Cleared before each build so that every probe, and the real floor built later from
			// the chosen seed, starts from the same empty list of run rooms.
			CustomRoomGenerator.runRooms.clear();
			Dungeon.seed = seed;
			Dungeon.depth = 3;
			Dungeon.branch = 2;
			Level probe = Dungeon.newLevel();
			if (find( probe, WishingWellTile.class ) != null) break;
		}
		// A fresh game drops the probe's state; the seed is set again and the floor is then
		// reached through a real transition, so it is saved and loaded like any other.
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.seed = seed;
		CustomRoomGenerator.runRooms.clear();
		Dungeon.level.activateTransition( Dungeon.hero, new LevelTransition( Dungeon.level, 35,
				LevelTransition.Type.REGULAR_EXIT, 3, 2, LevelTransition.Type.REGULAR_ENTRANCE ) );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 30 );

		WishingWellTile well = find( Dungeon.level, WishingWellTile.class );
		assertEquals( 3, well.currentCost() );
		// Worked price: 10 gold pays the first price of 3, leaving 7, and the price doubles to 6.
		Dungeon.gold = 10;
		// Standing the hero on the cell east of the well, and moving the sprite with him, makes
		// the tap an adjacent one.
		Dungeon.hero.pos = well.cell + 1;
		Dungeon.hero.sprite.place( Dungeon.hero.pos );
		assertTrue( Dungeon.hero.handle( well.cell ) );
		assertEquals( 7, Dungeon.gold );
		assertEquals( 6, well.currentCost() );
		// Lets the hero's action finish before the floor is left.
		TestGame.step( 60 );

		// down and up again: the floor comes back from the save with the raised price
		Dungeon.level.activateTransition( Dungeon.hero, Dungeon.level.getTransition( LevelTransition.Type.REGULAR_EXIT ) );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 30 );
		Dungeon.level.activateTransition( Dungeon.hero, Dungeon.level.getTransition( LevelTransition.Type.REGULAR_ENTRANCE ) );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 30 );
		assertEquals( 6, find( Dungeon.level, WishingWellTile.class ).currentCost() );
	}

	// on the first forest floor of seed 25, a tap on a shelf next to the hero opens its window,
	// and a tap on a foe standing on it attacks the foe
	@Test
	public void aFoeOnAShelfIsAttackedByATap() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.seed = 25;
		takeStairs( Dungeon.level.exit() );
		Shelf shelf = find( Dungeon.level, Shelf.class );
		// The last free, passable neighbour of the shelf in neighbour order is kept as the hero's
		// spot.
		int next = -1;
		for (int d : PathFinder.NEIGHBOURS8) {
			if (Dungeon.level.passable[shelf.cell + d] && Actor.findChar( shelf.cell + d ) == null) next = shelf.cell + d;
		}
		walkTo( next );
		tapCell( shelf.cell );
		TestGame.step( 2 );
		// Either window may open, depending on whether this shelf holds stock.
		assertTrue( shown( WndShelf.class ) || shown( WndStockedShelf.class ) );
		pressBack();

		Rat rat = ratAt( shelf.cell );
		tapCell( shelf.cell );
		// With a rat on the shelf, the tap opens no window and lands as an attack instead.
		assertFalse( GameScene.showingWindow() );
		assertTrue( rat.HP < rat.HT );
	}
}
