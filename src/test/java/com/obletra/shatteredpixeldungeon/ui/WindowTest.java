package com.obletra.shatteredpixeldungeon.ui;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.obletra.shatteredpixeldungeon.windows.WndTextInput;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;

import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

public class WindowTest {

	static void pointer( Camera c, float x, float y, PointerEvent.Type type ) {
		Point p = c.cameraToScreen( x, y );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, type ) );
		TestGame.step( 1 );
	}

	static void key( int code ) {
		KeyEvent.addKeyEvent( new KeyEvent( code, true ) );
		TestGame.step( 1 );
		KeyEvent.addKeyEvent( new KeyEvent( code, false ) );
		TestGame.step( 1 );
	}

	// an options window hands the index of the tapped option and closes; a tap outside another
	// window's frame closes it as the back key does, without a choice
	@Test
	public void optionsHandTheChoiceAndTapOutsideCloses() {
		TestGame.newGame( HeroClass.WARRIOR );
		final int[] chosen = {-2};
		WndOptions wnd = new WndOptions( "title", "message", "a", "b", "c" ) {
			@Override
			public void onSelect( int index ) {
				chosen[0] = index;
			}
		};
		GameScene.show( wnd );
		TestGame.step( 1 );
		int n = 0;
		RedButton third = null;
		for (Gizmo g : wnd.membersSnapshot()) {
			if (g instanceof RedButton && n++ == 2) third = (RedButton) g;
		}
		tap( third );
		assertEquals( 2, chosen[0] );
		assertNull( wnd.parent );

		chosen[0] = -2;
		WndOptions other = new WndOptions( "title", "message", "a", "b" ) {
			@Override
			public void onSelect( int index ) {
				chosen[0] = index;
			}
		};
		GameScene.show( other );
		TestGame.step( 1 );
		pointer( other.camera, -10, -10, PointerEvent.Type.DOWN );
		pointer( other.camera, -10, -10, PointerEvent.Type.UP );
		assertNull( other.parent );
		assertEquals( -2, chosen[0] );
	}

	// text typed on the keyboard fills the input up to its length; backspace takes a character
	// back and enter hands the text as a positive answer
	@Test
	public void textInputTakesTypedText() {
		TestGame.newGame( HeroClass.WARRIOR );
		final String[] got = {null};
		WndTextInput wnd = new WndTextInput( "t", null, "1", 3, false, "ok", "no" ) {
			@Override
			public void onSelect( boolean positive, String text ) {
				got[0] = positive + ":" + text;
			}
		};
		GameScene.show( wnd );
		TestGame.step( 1 );
		key( Input.Keys.NUM_2 );
		key( Input.Keys.NUM_3 );
		key( Input.Keys.NUM_4 );
		assertEquals( "123", wnd.getText() );
		key( Input.Keys.BACKSPACE );
		key( Input.Keys.A );
		key( Input.Keys.ENTER );
		assertEquals( "true:12a", got[0] );
		assertNull( wnd.parent );
	}

	// a drag over a scroll pane scrolls its content and does not press the button under the
	// finger; a tap on the button clicks it
	@Test
	public void dragScrollsWithoutClicking() {
		TestGame.newGame( HeroClass.WARRIOR );
		final int[] clicks = {0};
		// made first, as windows make their members after themselves
		Window wnd = new Window();
		Component content = new Component();
		RedButton btn = new RedButton( "b" ) {
			@Override
			protected void onClick() {
				clicks[0]++;
			}
		};
		content.add( btn );
		btn.setRect( 0, 10, 60, 20 );
		content.setSize( 60, 300 );
		ScrollPane pane = new ScrollPane( content );
		wnd.add( pane );
		pane.setRect( 0, 0, 60, 60 );
		wnd.resize( 60, 60 );
		GameScene.show( wnd );
		TestGame.step( 1 );

		pointer( wnd.camera, 30, 28, PointerEvent.Type.DOWN );
		for (int i = 1; i <= 13; i++) pointer( wnd.camera, 30, 28 - 2 * i, PointerEvent.Type.DOWN );
		pointer( wnd.camera, 30, 2, PointerEvent.Type.UP );
		assertEquals( 0, clicks[0] );
		assertTrue( "scrolled " + content.camera.scroll.y, content.camera.scroll.y > 5 );

		pane.scrollTo( 0, 0 );
		TestGame.step( 1 );
		tap( btn );
		assertEquals( 1, clicks[0] );
	}
}
