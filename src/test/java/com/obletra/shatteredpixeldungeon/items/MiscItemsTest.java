package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import org.junit.Test;

import static org.junit.Assert.*;

public class MiscItemsTest {

	// a rat two cells from the hero along a free straight line (the hero is moved to one)
	static Rat ratInLine() {
		Hero hero = Dungeon.hero;
		for (int p = 0; p < Dungeon.level.length(); p++) {
			if (!Dungeon.level.passable[p] || (Actor.findChar( p ) != null && p != hero.pos)) continue;
			for (int d : PathFinder.NEIGHBOURS4) {
				boolean ok = true;
				for (int k = 1; k <= 3 && ok; k++) {
					int c = p + d * k;
					ok = c >= 0 && c < Dungeon.level.length() && Dungeon.level.passable[c] && Actor.findChar( c ) == null;
				}
				if (ok) {
					hero.pos = p;
					hero.sprite.place( p );
					Rat rat = new Rat();
					rat.pos = p + 2 * d;
					GameScene.add( rat );
					Dungeon.observe();
					return rat;
				}
			}
		}
		throw new AssertionError( "no free line" );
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
		GameScene.cellSelector.select( from + (from - hero.pos) / 2 );
		assertEquals( 3, whistle.charges() );

		Random.pushGenerator( 3 );
		whistle.execute( hero, "BLOW" );
		GameScene.cellSelector.select( from );
		Random.popGenerator();
		for (int i = 0; i < 120 && !hero.ready; i++) TestGame.step( 1 );
		assertEquals( 2, whistle.charges() );
		assertNotEquals( from, rat.pos );
		assertTrue( hero.ready );
	}
}
