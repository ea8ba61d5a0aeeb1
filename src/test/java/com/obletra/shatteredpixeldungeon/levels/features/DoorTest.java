/*
 * Checks, by moving the hero in and out of a door, that a closed door blocks sight, opens under
 * him, closes once he leaves, and stays open while an item lies in the doorway.
 */
package com.obletra.shatteredpixeldungeon.levels.features;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static org.junit.Assert.*;

/** Doors open under whoever steps in and close behind them, unless something lies in the way. */
public class DoorTest {

	@Test
	public void doorOpensUnderTheHeroAndClosesBehind() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		int start = hero.pos, door = -1;
		// door keeps the last of the four orthogonal neighbours that is plain empty floor with no
		// one on it.
		for (int n : PathFinder.NEIGHBOURS4) {
			int c = start + n;
			if (Dungeon.level.map[c] == Terrain.EMPTY && Actor.findChar( c ) == null) door = c;
		}
		Level.set( door, Terrain.DOOR );
		// A closed door must block line of sight.
		assertTrue( Dungeon.level.losBlocking[door] );

		hero.move( door );
		assertEquals( Terrain.OPEN_DOOR, Dungeon.level.map[door] );
		assertFalse( Dungeon.level.losBlocking[door] );
		hero.move( start );
		assertEquals( Terrain.DOOR, Dungeon.level.map[door] );
		assertTrue( Dungeon.level.losBlocking[door] );

		hero.move( door );
		// Gold dropped in the doorway is what keeps the door open once the hero steps back.
		Dungeon.level.drop( new Gold( 5 ), door );
		hero.move( start );
		assertEquals( Terrain.OPEN_DOOR, Dungeon.level.map[door] );
	}
}
