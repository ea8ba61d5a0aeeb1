/*
 * Checks chasm falls for the hero and for a mob. freeCellBesideHero picks a neighbour cell that is
 * passable, empty, free of traps and not a transition, so making it a chasm changes nothing else.
 * The hero's test first takes the hub's exit to depth 1, steps into the chasm, and must land on
 * depth 2 of the same branch, hurt and crippled. The mob's test places a rat on the chasm and has
 * the level resolve it occupying the cell.
 */
package com.obletra.shatteredpixeldungeon.levels.features;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.levels.ForestLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static org.junit.Assert.*;

/** Chasms: the hero falls to the floor below and lands hurt; a mob that falls is gone. */
public class ChasmTest {

	private static int freeCellBesideHero() {
		for (int n : PathFinder.NEIGHBOURS8) {
			int cell = Dungeon.hero.pos + n;
			if (Dungeon.level.passable[cell] && Actor.findChar( cell ) == null && Dungeon.level.traps.get( cell ) == null
					&& Dungeon.level.getTransition( cell ) == null) return cell;
		}
		// Fails the test when no neighbour qualifies, instead of handing back a blocked cell.
		throw new AssertionError( "no free cell" );
	}

	@Test
	public void heroFallsToTheFloorBelow() {
		TestGame.newGame( HeroClass.WARRIOR );
		// Seed 11 is set before the descent, so the forest floors built from here on come out the
		// same on each run.
		Dungeon.seed = 11;
		Dungeon.level.activateTransition( Dungeon.hero, Dungeon.level.getTransition( LevelTransition.Type.REGULAR_EXIT ) );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 30 );
		assertEquals( 1, Dungeon.depth );

		int cell = freeCellBesideHero();
		Level.set( cell, Terrain.CHASM );
		// Level.set refreshes the terrain flags, so pit is already true on the next line.
		assertTrue( Dungeon.level.pit[cell] );
		int hp = Dungeon.hero.HP;
		Dungeon.hero.move( cell );
		// Moving onto the chasm starts the fall; steps run until the game scene returns with the
		// floor below loaded.
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 30 );

		assertTrue( Dungeon.level instanceof ForestLevel );
		assertEquals( 2, Dungeon.depth );
		assertEquals( 2, Dungeon.branch );
		assertTrue( Dungeon.level.passable[Dungeon.hero.pos] );
		assertTrue( Dungeon.hero.HP < hp );
		assertNotNull( Dungeon.hero.buff( Cripple.class ) );
	}

	@Test
	public void mobFallingIntoAChasmIsGone() {
		TestGame.newGame( HeroClass.WARRIOR );
		int cell = freeCellBesideHero();
		Level.set( cell, Terrain.CHASM );
		Rat rat = new Rat();
		rat.pos = cell;
		GameScene.add( rat );
		// occupyCell is what drops the rat in: it dies and leaves the mob list at once, with no
		// game steps.
		Dungeon.level.occupyCell( rat );
		assertFalse( rat.isAlive() );
		assertFalse( Dungeon.level.mobs.contains( rat ) );
	}
}
