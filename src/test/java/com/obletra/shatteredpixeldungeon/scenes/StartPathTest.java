package com.obletra.shatteredpixeldungeon.scenes;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.levels.ForestLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.fantasticlevels.Library;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.windows.WndGame;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;
import org.junit.Test;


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

	// Escape, the game menu's way to the title, and continue: the run is saved and loaded again
	public static void toTitleAndContinue() {
		pressBack();
		tap( Messages.get( WndGame.class, "menu" ) );
		TestGame.stepUntil( TitleScene.class, 2 );
		tap( Messages.get( TitleScene.class, "continue" ) );
		TestGame.stepUntil( GameScene.class, 20 );
	}

	public static void pressBack() {
		KeyEvent.addKeyEvent( new KeyEvent( Input.Keys.ESCAPE, true ) );
		KeyEvent.addKeyEvent( new KeyEvent( Input.Keys.ESCAPE, false ) );
		TestGame.step( 1 );
	}

	// A press and release on the cell's place on the screen, through the world camera, then one
	// frame (no waiting for the hero).
	public static void pressCell( int cell ) {
		PointF w = DungeonTilemap.tileCenterToWorld( cell );
		Point p = Camera.main.cameraToScreen( w.x, w.y );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.DOWN ) );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.UP ) );
		TestGame.step( 1 );
	}

	// A tap on the cell (pressCell), then frames until the hero is ready for the next tap and the
	// camera has caught up with him.
	public static void tapCell( int cell ) {
		assertTrue( "cell " + cell + " is off the screen", onScreen( cell ) );
		pressCell( cell );
		for (int i = 0; i < 600 && !(Dungeon.hero.ready && !GameScene.showingWindow()) && Dungeon.hero.isAlive(); i++) {
			if (GameScene.showingWindow()) return;
			TestGame.step( 1 );
		}
		TestGame.step( 40 );
	}

	static boolean onScreen( int cell ) {
		PointF w = DungeonTilemap.tileCenterToWorld( cell );
		Point p = Camera.main.cameraToScreen( w.x, w.y );
		return p.x > 0 && p.y > 0 && p.x < Game.width && p.y < Game.height
				&& !GameScene.isOverUI( new PointF( p.x, p.y ) );
	}

	// Walks the hero to the cell by taps, as a player who sees the screen does.
	public static void walkTo( int target ) {
		Object scene = Game.scene();
		for (int taps = 0; taps < 200 && Dungeon.hero.pos != target && Game.scene() == scene; taps++) {
			tapToward( target );
		}
	}

	// One tap on the way to the cell: on the cell once it is seen, else on the farthest cell on the
	// way that the hero sees and the screen shows; a foe in the way is attacked.
	public static void tapToward( int target ) {
		Level level = Dungeon.level;
		if (level.heroFOV[target] && onScreen( target )) {
			tapCell( target );
			return;
		}
		PathFinder.buildDistanceMap( target, level.passable );
		assertNotEquals( "no way to " + target + " from " + Dungeon.hero.pos, Integer.MAX_VALUE, PathFinder.distance[Dungeon.hero.pos] );
		int tap = -1;
		for (int c = Dungeon.hero.pos; PathFinder.distance[c] > 0; ) {
			int next = -1;
			for (int n : PathFinder.NEIGHBOURS8) {
				if (PathFinder.distance[c + n] < PathFinder.distance[c] && (next == -1
						|| PathFinder.distance[c + n] < PathFinder.distance[next])) next = c + n;
			}
			c = next;
			if (Actor.findChar( c ) != null && Actor.findChar( c ).alignment == Char.Alignment.ENEMY
					&& level.heroFOV[c]) { tap = c; break; }
			if (level.heroFOV[c] && onScreen( c )) tap = c;
			else if (tap != -1) break;
		}
		assertNotEquals( "no way to " + target + " from " + Dungeon.hero.pos, -1, tap );
		tapCell( tap );
	}

	// Walks the hero by taps to the nearest cell from which n free passable cells run in a straight
	// line; returns the line's step.
	public static int walkToFreeLine( int n ) {
		return walkToStraightWay( 0, n );
	}

	// walks to the nearest cell with a straight free way through it: the cell `back` steps behind
	// and the one `ahead` before it (and all between) are free; returns the step of the way
	public static int walkToStraightWay( int back, int ahead ) {
		Level level = Dungeon.level;
		PathFinder.buildDistanceMap( Dungeon.hero.pos, level.passable );
		int best = -1, step = 0;
		for (int p = 0; p < level.length(); p++) {
			if (PathFinder.distance[p] == Integer.MAX_VALUE || (best != -1 && PathFinder.distance[p] >= PathFinder.distance[best])) continue;
			for (int d : PathFinder.NEIGHBOURS4) {
				boolean free = true;
				for (int k = -ahead; k <= back && free; k++) {
					int c = p - k * d;
					free = c >= 0 && c < level.length() && level.passable[c] && level.getTransition( c ) == null
							&& (Actor.findChar( c ) == null || c == Dungeon.hero.pos);
				}
				if (free) {
					best = p;
					step = d;
					break;
				}
			}
		}
		assertNotEquals( "no straight way", -1, best );
		walkTo( best );
		return step;
	}

	// Walks to the stairs by taps and takes them; steps until the next level's game scene shows.
	public static GameScene takeStairs( int cell ) {
		Object scene = Game.scene();
		walkTo( cell );
		if (Game.scene() == scene && !(Game.scene() instanceof InterlevelScene)) tapCell( cell );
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

	// By taps on cells alone: from the library's entrance to its stairs down to the forest, up its
	// entrance back to the library's exit, down again to the same forest floor that was left, and
	// across it to the stairs of the next floor.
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

		// on through the forest floor to the next one
		takeStairs( Dungeon.level.exit() );
		assertEquals( 2, Dungeon.depth );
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
