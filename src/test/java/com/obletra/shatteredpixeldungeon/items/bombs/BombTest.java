/*
 * Checks bomb fuses by throwing at a cell next to a sturdy sleeping rat. setUp places the rat and
 * the target cell, and passTurns moves the game on turn by turn. A lit bomb hurts the rat and
 * leaves no heap behind, while an unlit one stays untouched in its heap.
 */
package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;

import org.junit.Test;

import static org.junit.Assert.*;

public class BombTest {

	// a free floor cell two steps from the hero in a straight line, with a rat beside it
	static int target;
	static Rat rat;

	/**
	 * Tries the eight directions in PathFinder order and takes the first where the next cell, the
	 * cell two steps away and the cell beyond are all passable and the last holds no character; it
	 * fails the test if no direction fits.
	 */
	static void setUp() {
		Hero hero = Dungeon.hero;
		for (int d : PathFinder.NEIGHBOURS8) {
			int c = hero.pos + 2 * d;
			if (Dungeon.level.passable[hero.pos + d] && Dungeon.level.passable[c]
					&& Dungeon.level.passable[c + d] && Actor.findChar( c + d ) == null) {
				target = c;
				rat = new Rat();
				// 200 HP keeps the rat alive through the blast, so damage shows as HP below HT.
				rat.HP = rat.HT = 200;
				rat.pos = c + d;
				rat.state = rat.SLEEPING;
				GameScene.add( rat );
				return;
			}
		}
		throw new AssertionError( "no room to throw" );
	}

	static void passTurns( int turns ) {
		Hero hero = Dungeon.hero;
		for (int i = 0; i < turns; i++) {
			// Each turn waits up to 200 frames for the hero to be ready, then rests once and steps
			// 2 more frames.
			for (int f = 0; f < 200 && !hero.ready; f++) TestGame.step( 1 );
			hero.rest( false );
			TestGame.step( 2 );
		}
	}

	@Test
	public void aLitBombGoesOffTwoTurnsAfterLanding() {
		TestGame.newGame( HeroClass.WARRIOR );
		setUp();
		Bomb bomb = new Bomb();
		// Two bombs are collected so the throw leaves a stack of 1, checked at the end.
		bomb.quantity( 2 ).collect();

		bomb.execute( Dungeon.hero, Bomb.AC_LIGHTTHROW );
		GameScene.cellSelector.select( target );
		TestGame.step( 40 );
		Heap heap = Dungeon.level.heaps.get( target );
		assertNotNull( heap );
		// Straight after landing, the rat still has full HP.
		assertEquals( rat.HT, rat.HP );

		passTurns( 3 );

		assertTrue( rat.HP < rat.HT );
		assertNull( Dungeon.level.heaps.get( target ) );
		assertEquals( 1, bomb.quantity() );
	}

	@Test
	public void aBombThrownUnlitNeverGoesOff() {
		TestGame.newGame( HeroClass.WARRIOR );
		setUp();
		Bomb bomb = new Bomb();
		bomb.collect();

		bomb.execute( Dungeon.hero, Bomb.AC_THROW );
		GameScene.cellSelector.select( target );
		TestGame.step( 40 );
		passTurns( 4 );

		assertEquals( rat.HT, rat.HP );
		assertTrue( Dungeon.level.heaps.get( target ).items.contains( bomb ) );
	}
}
