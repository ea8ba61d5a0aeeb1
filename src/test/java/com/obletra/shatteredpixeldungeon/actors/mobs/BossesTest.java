/*
 * Checks the three boss floors of the forest branch, reached by real descents. It also offers
 * helpers that other tests reuse: descendTo loads a depth through InterlevelScene, and find
 * returns the first mob of a class on the current level. The forest test covers the boss's health
 * floor before the fight and the arena lock. The jungle test covers the anaconda's segments and
 * what its death leaves. The clock tower test covers the twin ambush and its survival across a
 * save.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DraftPaperSpirit;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.PenNibSpirit;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.AnacondaSegment;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.items.TengusMask;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.ForestBossLevel;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBossLevel;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.watabou.noosa.Game;

import org.junit.Test;

import static org.junit.Assert.*;

public class BossesTest {

	// Goes down the stairs to the given depth of the forest branch, as the game does.
	public static void descendTo( int depth ) {
		descendTo( depth, true );
	}

	/**
	 * Sets the depth one above the target and the branch to 2, then runs a DESCEND with no
	 * transition, as if the hero took the stairs. For example, descendTo(5) sets depth 4 and the
	 * scene brings him to depth 5. With newGame false, the current game, including any quest state
	 * set on it, is kept.
	 */
	public static void descendTo( int depth, boolean newGame ) {
		if (newGame) TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.depth = depth - 1;
		Dungeon.branch = 2;
		InterlevelScene.mode = InterlevelScene.Mode.DESCEND;
		InterlevelScene.curTransition = null;
		Game.switchScene( InterlevelScene.class );
		// One step starts the scene switch, then up to 20 steps wait until GameScene is current.
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 20 );
	}

	/**
	 * Returns the first mob in level order that is an instance of cls, subclasses included, or
	 * null when there is none.
	 */
	public static <T extends Mob> T find( Class<T> cls ) {
		for (Mob m : Dungeon.level.mobs) {
			if (cls.isInstance( m )) return cls.cast( m );
		}
		return null;
	}

	@Test
	public void forestBossHoldsAtHalfUntilPhaseTwo() {
		descendTo( 5 );
		assertTrue( Dungeon.level instanceof ForestBossLevel );
		Yuhuaqi boss = find( Yuhuaqi.class );
		assertNotNull( boss );
		assertEquals( 100, boss.HT );
		int spot = boss.pos;

		// hurt from the gate before the fight, it keeps its place and the turns go on
		boss.damage( 5, Dungeon.hero );
		// Four rests of the hero; the boss must not move from spot, and the hero must still get
		// his turn back.
		MobTest.turns( 4 );
		assertEquals( spot, boss.pos );
		assertTrue( Dungeon.hero.ready );

		// 5 + 75 = 80 damage from 100 HP would leave 20, yet HP reads 50. Damage stops at half
		// health before phase two, and a further 10 is absorbed as well.
		boss.damage( 75, Dungeon.hero );
		assertEquals( 50, boss.HP );
		boss.damage( 10, Dungeon.hero );
		assertEquals( 50, boss.HP );

		// the hero steps into the arena: the boss wakes at half health straight into phase 2,
		// which sends the hero back to row 18
		int w = Dungeon.level.width();
		// Taps toward row 14, column 8, at most 30 times, until the level locks. The hero is then
		// expected at row 18, column 8.
		for (int i = 0; i < 30 && !Dungeon.level.locked; i++) StartPathTest.tapToward( 14 * w + 8 );
		assertEquals( 18 * w + 8, Dungeon.hero.pos );
		assertTrue( Dungeon.level.locked );
	}

	@Test
	public void jungleBossSpawnsWithNineSegments() {
		descendTo( 10 );
		assertTrue( Dungeon.level instanceof JungleBossLevel );
		assertNotNull( find( MudAnaconda.class ) );
		int segments = 0;
		for (Mob m : Dungeon.level.mobs) if (m instanceof AnacondaSegment) segments++;
		assertEquals( 9, segments );

		MudAnaconda boss = find( MudAnaconda.class );
		// Killing the head must leave no living segment, drop a TengusMask on its cell and set an
		// exit cell to Terrain.EXIT.
		boss.die( Dungeon.hero );
		assertEquals( 0, segments( ) );
		assertTrue( Dungeon.level.heaps.get( boss.pos ).peek() instanceof TengusMask );
		assertTrue( ((JungleBossLevel) Dungeon.level).exit() >= 0 );
		assertEquals( Terrain.EXIT, Dungeon.level.map[((JungleBossLevel) Dungeon.level).exit()] );
	}

	/**
	 * Counts only living AnacondaSegment mobs, unlike the count in the test above, which takes
	 * every segment in the list.
	 */
	private static int segments() {
		int segments = 0;
		for (Mob m : Dungeon.level.mobs) if (m instanceof AnacondaSegment && m.isAlive()) segments++;
		return segments;
	}

	@Test
	public void clockTowerTwinsAmbushInTheArena() throws Exception {
		descendTo( 15 );
		ClockTowerBossLevel level = (ClockTowerBossLevel) Dungeon.level;
		assertFalse( level.hasLivingBoss() );
		// Taps toward row 16, column 11, at most 30 times, until the level locks and the twins
		// appear.
		for (int i = 0; i < 30 && !level.locked; i++) StartPathTest.tapToward( 16 * level.width() + 11 );
		assertNotNull( find( DraftPaperSpirit.class ) );
		assertNotNull( find( PenNibSpirit.class ) );
		assertTrue( level.locked );

		// the fight goes on after a save
		Dungeon.saveAll();
		InterlevelScene.mode = InterlevelScene.Mode.CONTINUE;
		Game.switchScene( InterlevelScene.class );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 20 );
		level = (ClockTowerBossLevel) Dungeon.level;
		// After the reload the entrance stage reads 2, and the boss and the lock are both
		// restored.
		assertEquals( 2, level.getEntranceStage() );
		assertTrue( level.hasLivingBoss() );
		assertTrue( level.locked );
	}
}
