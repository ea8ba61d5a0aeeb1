package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.watabou.noosa.Game;

import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.heroInfoButton;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

public class WndTabbedTest {

	// the hero window, opened from the status pane, stays open on its page when its selected tab
	// is tapped
	@Test
	public void tapOnTheSelectedTabKeepsTheWindow() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		WndHero.lastIdx = 0;
		tap( heroInfoButton() );
		WndHero wnd = find( Game.scene(), WndHero.class );
		tap( wnd.tabs.get( 0 ) );
		assertNotNull( wnd.parent );
		assertTrue( WndHero.getStatsTab( wnd ).visible );
	}
}
