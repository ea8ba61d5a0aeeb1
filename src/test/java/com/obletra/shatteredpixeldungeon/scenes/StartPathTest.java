package com.obletra.shatteredpixeldungeon.scenes;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.levels.ForestLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.fantasticlevels.Library;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.windows.WndGame;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.utils.Point;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

// The path of a player from the title into a game and back, by taps on the buttons' screen
// positions and taps on cells through the game scene's cell listener.
public class StartPathTest {

	// The shown button with the given label on the present scene, or null.
	public static RedButton find( String label ) {
		return find( Game.scene(), label );
	}

	private static RedButton find( Group g, String label ) {
		for (Gizmo m : g.membersSnapshot()) {
			if (m instanceof RedButton && m.visible && label.equals( ((RedButton)m).text() )) {
				return (RedButton)m;
			}
			if (m instanceof Group) {
				RedButton b = find( (Group)m, label );
				if (b != null) return b;
			}
		}
		return null;
	}

	public static boolean shown( Class<? extends Gizmo> c ) {
		for (Gizmo m : Game.scene().membersSnapshot()) {
			if (c.isInstance( m ) && m.exists) return true;
		}
		return false;
	}

	// A press and release at the centre of the labelled button on the screen, then one frame.
	public static void tap( String label ) {
		RedButton b = find( label );
		assertNotNull( "no button " + label + " on " + Game.scene(), b );
		Point p = b.camera().cameraToScreen( b.left() + b.width() / 2, b.top() + b.height() / 2 );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.DOWN ) );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.UP ) );
		TestGame.step( 1 );
	}

	public static void pressBack() {
		KeyEvent.addKeyEvent( new KeyEvent( Input.Keys.ESCAPE, true ) );
		KeyEvent.addKeyEvent( new KeyEvent( Input.Keys.ESCAPE, false ) );
		TestGame.step( 1 );
	}

	// Taps stairs (known to the hero, as a map would make them) the way the player does, and steps
	// until the game scene of the next level is shown.
	public static GameScene takeStairs( int cell ) {
		Object scene = Game.scene();
		Arrays.fill( Dungeon.level.mapped, true );
		GameScene.defaultCellListener.onSelect( cell );
		for (int i = 0; i < 3000 && Game.scene() == scene; i++) {
			TestGame.step( 1 );
		}
		GameScene next = TestGame.stepUntil( GameScene.class, 30 );
		assertNull( String.valueOf( InterlevelScene.error ), InterlevelScene.error );
		return next;
	}

	// New game -> every hero class -> start: the game scene with the hero of that class at the
	// entrance of the first level, the library hub.
	@Test
	public void titleToGameForEveryHeroClass() {
		for (HeroClass cls : HeroClass.values()) {
			TestGame.boot();
			assertTrue( Game.scene() instanceof TitleScene );
			assertNull( "a continue button without a save", find( Messages.get( TitleScene.class, "continue" ) ) );

			tap( Messages.get( TitleScene.class, "new_game" ) );
			TestGame.stepUntil( HeroSelectScene.class, 2 );
			if (cls == HeroClass.WARRIOR) {
				// back to the title and in again
				pressBack();
				TestGame.stepUntil( TitleScene.class, 2 );
				tap( Messages.get( TitleScene.class, "new_game" ) );
				TestGame.stepUntil( HeroSelectScene.class, 2 );
			}
			tap( Messages.titleCase( cls.title() ) );
			tap( Messages.get( HeroSelectScene.class, "start" ) );
			TestGame.stepUntil( GameScene.class, 20 );

			Hero hero = Dungeon.hero;
			assertEquals( cls, hero.heroClass );
			assertEquals( 0, Dungeon.depth );
			assertTrue( Dungeon.level instanceof Library );
			assertEquals( Dungeon.level.entrance(), hero.pos );
			assertTrue( Dungeon.level.passable[hero.pos] );
			assertTrue( Dungeon.level.heroFOV[hero.pos] );
			assertNotNull( hero.sprite );
			assertTrue( hero.isAlive() );
		}
	}

	// Down the library's stairs to the forest, up its entrance back to the library's exit, and
	// down again to the same forest floor that was left.
	@Test
	public void descendThenAscendBackToTheSameLevel() {
		TestGame.newGame( HeroClass.WARRIOR );
		Level library = Dungeon.level;

		takeStairs( Dungeon.level.exit() );
		assertEquals( 1, Dungeon.depth );
		assertTrue( Dungeon.level instanceof ForestLevel );
		assertEquals( Dungeon.level.entrance(), Dungeon.hero.pos );
		int[] forest = Dungeon.level.map.clone();

		takeStairs( Dungeon.level.entrance() );
		assertEquals( 0, Dungeon.depth );
		assertTrue( Dungeon.level instanceof Library );
		assertNotSame( library, Dungeon.level );
		assertEquals( Dungeon.level.exit(), Dungeon.hero.pos );

		takeStairs( Dungeon.level.exit() );
		assertEquals( 1, Dungeon.depth );
		assertArrayEquals( "the forest was built anew", forest, Dungeon.level.map );
		assertEquals( Dungeon.level.entrance(), Dungeon.hero.pos );
	}

	// In the forest, the back key opens the game menu; its title button saves and shows the title,
	// whose continue button brings back the same hero at the same place.
	@Test
	public void saveToTitleAndContinue() {
		TestGame.newGame( HeroClass.EI_V );
		takeStairs( Dungeon.level.exit() );
		Hero before = Dungeon.hero;
		int pos = before.pos;
		before.HP = before.HT - 3;

		pressBack();
		assertTrue( shown( WndGame.class ) );
		tap( Messages.get( WndGame.class, "menu" ) );
		TestGame.stepUntil( TitleScene.class, 2 );

		tap( Messages.get( TitleScene.class, "continue" ) );
		TestGame.stepUntil( GameScene.class, 20 );
		assertNull( String.valueOf( InterlevelScene.error ), InterlevelScene.error );
		assertNotSame( before, Dungeon.hero );
		assertEquals( HeroClass.EI_V, Dungeon.hero.heroClass );
		assertEquals( 1, Dungeon.depth );
		assertTrue( Dungeon.level instanceof ForestLevel );
		assertEquals( pos, Dungeon.hero.pos );
		assertEquals( before.HT - 3, Dungeon.hero.HP );
	}
}
