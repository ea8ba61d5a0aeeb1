package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GamesInProgress;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.levels.traps.TrapTest;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.HeroSelectScene;
import com.obletra.shatteredpixeldungeon.scenes.RankingsScene;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.watabou.noosa.Game;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.*;
import static org.junit.Assert.*;

// The game menu that the back key opens in a game.
public class WndGameTest {

	private static String label( String key ) {
		return Messages.get( WndGame.class, key );
	}

	// A living hero gets no start or rankings; during the introduction the title button is dead.
	@Test
	public void livingHeroInTheIntroduction() {
		TestGame.newGame( HeroClass.ROGUE );
		SPDSettings.intro( true );
		pressBack();
		assertTrue( shown( WndGame.class ) );
		assertNull( find( label( "start" ) ) );
		assertNull( find( label( "rankings" ) ) );

		tap( label( "menu" ) );
		TestGame.step( 2 );
		assertTrue( Game.scene() instanceof GameScene );

		// the back key closes the menu again
		pressBack();
		assertFalse( shown( WndGame.class ) );
	}

	// After the hero died the menu offers rankings and a new game of the same class.
	@Test
	public void rankingsAndNewGameAfterDeath() {
		TestGame.newGame( HeroClass.HUNTRESS );
		killHero();
		tap( label( "rankings" ) );
		TestGame.stepUntil( RankingsScene.class, 2 );
		pressBack();
		TestGame.stepUntil( TitleScene.class, 2 );

		TestGame.newGame( HeroClass.HUNTRESS );
		killHero();
		tap( label( "start" ) );
		TestGame.stepUntil( HeroSelectScene.class, 2 );
		assertEquals( HeroClass.HUNTRESS, GamesInProgress.selectedClass );
	}

	// A hero who dies in play gets the game menu at once, with its new game and rankings.
	@Test
	public void deathInPlayOpensTheMenu() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.hero.HP = 1;
		int cell = TrapTest.freeCellBesideHero();
		TrapTest.place( new WornDartTrap(), cell, true );

		tapCell( cell );
		assertFalse( Dungeon.hero.isAlive() );
		assertTrue( shown( WndGame.class ) );
		assertNotNull( find( label( "start" ) ) );
		assertNotNull( find( label( "rankings" ) ) );
	}

	private static void killHero() {
		Dungeon.hero.damage( Dungeon.hero.HT * 100, new WornDartTrap() );
		assertFalse( Dungeon.hero.isAlive() );
		TestGame.step( 1 );
	}
}
