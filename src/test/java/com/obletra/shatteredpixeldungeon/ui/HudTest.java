package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndUITheme;
import com.watabou.noosa.Game;
import com.watabou.noosa.Scene;

import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

public class HudTest {

	static class CountingAction implements ActionIndicator.Action {
		int done;
		final int priority;
		CountingAction( int priority ) { this.priority = priority; }
		@Override public String actionName() { return "act"; }
		@Override public int indicatorColor() { return 0x336699; }
		@Override public void doAction() { done++; }
		@Override public int actionPriority() { return priority; }
	}

	// J56: an action set by the game shows a button in the HUD; a tap on it runs the action, a
	// lower priority action does not replace it, and clearing it takes the button away; the
	// button comes back in the scene made after a level change
	@Test
	public void actionButtonRunsTheAction() {
		TestGame.newGame( HeroClass.WARRIOR );
		CountingAction a = new CountingAction( 5 );
		ActionIndicator.setAction( a );
		ActionIndicator.setAction( new CountingAction( 1 ) );
		assertSame( a, ActionIndicator.action );
		TestGame.step( 1 );
		ActionIndicator button = find( Game.scene(), ActionIndicator.class );
		assertNotNull( button );
		tap( button );
		assertEquals( 1, a.done );

		Game.resetScene();
		TestGame.stepUntil( GameScene.class, 5 );
		TestGame.step( 1 );
		button = find( Game.scene(), ActionIndicator.class );
		assertNotNull( button );

		ActionIndicator.clearAction( a );
		assertNull( ActionIndicator.action );
		assertNull( find( Game.scene(), ActionIndicator.class ) );
	}

	// J56: picking a theme card stores the theme, rebuilds the scene and recolours the titles
	@Test
	public void pickingAThemeRecolours() {
		TestGame.newGame( HeroClass.WARRIOR );
		SPDSettings.uiTheme( UITheme.MONOCHROME.id );
		UITheme.apply();
		GameScene.show( new WndUITheme() );
		TestGame.step( 1 );
		Scene before = Game.scene();
		WndUITheme.ThemeCard celestial = findCard( before, UITheme.CELESTIAL.id );
		tap( celestial );
		TestGame.step( 2 );
		assertEquals( UITheme.CELESTIAL.id, SPDSettings.uiTheme() );
		assertNotSame( before, Game.scene() );
		assertEquals( UITheme.CELESTIAL.titleColor, Window.TITLE_COLOR );
		SPDSettings.uiTheme( UITheme.MONOCHROME.id );
		UITheme.apply();
	}

	private static WndUITheme.ThemeCard findCard( com.watabou.noosa.Group g, int index ) {
		int[] n = {0};
		return findCard( g, index, n );
	}

	private static WndUITheme.ThemeCard findCard( com.watabou.noosa.Group g, int index, int[] n ) {
		for (com.watabou.noosa.Gizmo gz : g.membersSnapshot()) {
			if (gz instanceof WndUITheme.ThemeCard && n[0]++ == index) return (WndUITheme.ThemeCard) gz;
			if (gz instanceof com.watabou.noosa.Group) {
				WndUITheme.ThemeCard c = findCard( (com.watabou.noosa.Group) gz, index, n );
				if (c != null) return c;
			}
		}
		return null;
	}
}
