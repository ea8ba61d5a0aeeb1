/*
 * Checks the forest whistle against a rat placed two cells from the hero on a straight free line:
 * aiming at an empty cell leaves all 3 charges, while aiming at the rat spends one charge, moves
 * the rat and returns control to the hero.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.watabou.utils.Random;
import org.junit.Test;

import static org.junit.Assert.*;

public class MiscItemsTest {

	// a rat two cells from the hero along a free straight line (the hero walks to one)
	static Rat ratInLine() {
		// walkToFreeLine(3) walks the hero and returns a step d; the rat is placed 2*d beyond the
		// hero's new cell.
		int d = StartPathTest.walkToFreeLine( 3 );
		Rat rat = new Rat();
		rat.pos = Dungeon.hero.pos + 2 * d;
		GameScene.add( rat );
		return rat;
	}

	@Test
	public void forestWhistleLashesAVisibleTargetForACharge() {
		TestGame.newGame( HeroClass.HUNTRESS );
		Hero hero = Dungeon.hero;
		ForestWhistle whistle = new ForestWhistle();
		whistle.collect();
		Rat rat = ratInLine();
		int from = rat.pos;

		// an empty cell is no target: no charge spent
		whistle.execute( hero, "BLOW" );
		// (from - hero.pos) / 2 is one step d, so this selects the cell just past the rat, three
		// steps out, which holds no target.
		GameScene.cellSelector.select( from + (from - hero.pos) / 2 );
		assertEquals( 3, whistle.charges() );

		// Seed 3 fixes the random rolls of the lash, and the pop right after the selection
		// restores normal randomness.
		Random.pushGenerator( 3 );
		whistle.execute( hero, "BLOW" );
		GameScene.cellSelector.select( from );
		Random.popGenerator();
		// Steps one frame at a time, up to 120, stopping as soon as the hero is ready again.
		for (int i = 0; i < 120 && !hero.ready; i++) TestGame.step( 1 );
		assertEquals( 2, whistle.charges() );
		assertNotEquals( from, rat.pos );
		assertTrue( hero.ready );
	}
}
