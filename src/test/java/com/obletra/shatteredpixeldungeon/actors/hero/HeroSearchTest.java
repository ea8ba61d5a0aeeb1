/*
 * Starts a warrior game, turns a free cell two steps from the hero into a secret door, then taps
 * the hero's own cell through the scene's default cell listener. It checks that the door is
 * revealed at once and that the clock has moved on by at least 2 before the hero is ready again.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static org.junit.Assert.*;

// A tap on the hero's own cell searches: a secret door two cells away is found and time passes.
public class HeroSearchTest {

	@Test
	public void tapOnOwnCellSearchesAndPassesTime() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		int door = -1;
		// Takes the first direction in PathFinder.NEIGHBOURS8 order whose cell at twice the offset
		// is inside the level array and holds no char, heap or transition, so nothing else stands
		// on the door cell.
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = hero.pos + 2 * n;
			if (c >= 0 && c < Dungeon.level.length() && Actor.findChar( c ) == null
					&& Dungeon.level.heaps.get( c ) == null && Dungeon.level.getTransition( c ) == null) {
				door = c;
				break;
			}
		}
		assertTrue( door != -1 );
		Level.set( door, Terrain.SECRET_DOOR );
		// Steps up to 20 frames until the hero is ready, so the tap below lands on a hero who can
		// act.
		for (int i = 0; i < 20 && !hero.ready; i++) TestGame.step( 1 );
		assertTrue( hero.ready );

		float before = Actor.now();
		GameScene.defaultCellListener.onSelect( hero.pos );
		// The search acts at once: the secret flag is cleared and the cell becomes a plain door
		// before any frame is stepped.
		assertFalse( Dungeon.level.secret[door] );
		assertEquals( Terrain.DOOR, Dungeon.level.map[door] );
		for (int i = 0; i < 20 && !hero.ready; i++) TestGame.step( 1 );
		assertTrue( hero.ready );
		// The time read before the tap must have grown by at least 2 units once the hero is ready
		// again.
		assertTrue( Actor.now() >= before + 2f );
	}
}
