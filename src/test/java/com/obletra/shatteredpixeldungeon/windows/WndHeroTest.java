package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEvasion;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.StatusPane;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

public class WndHeroTest {

	// a finger taps the middle of the given component, as the player does
	public static void tap( Component c ) {
		Point p = c.camera().cameraToScreen( c.left() + c.width() / 2f, c.top() + c.height() / 2f );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.DOWN ) );
		TestGame.step( 1 );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.UP ) );
		TestGame.step( 1 );
	}

	// the first member of the given class below the group, depth first
	public static <T> T find( Group g, Class<T> cls ) {
		for (Gizmo gz : g.membersSnapshot()) {
			if (cls.isInstance( gz ) && gz.exists) return cls.cast( gz );
			if (gz instanceof Group) {
				T t = find( (Group) gz, cls );
				if (t != null) return t;
			}
		}
		return null;
	}

	static Button heroInfoButton() throws Exception {
		Field f = StatusPane.class.getDeclaredField( "heroInfo" );
		f.setAccessible( true );
		return (Button) f.get( find( Game.scene(), StatusPane.class ) );
	}

	// J57: a tap on the hero portrait of the status pane opens the hero window with its five tabs;
	// a tap on a tab shows its page and hides the others
	@Test
	public void portraitOpensHeroWindowAndTabsSwitchPages() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		WndHero.lastIdx = 0;
		tap( heroInfoButton() );
		WndHero wnd = find( Game.scene(), WndHero.class );
		assertNotNull( wnd );
		assertEquals( 5, wnd.tabs.size() );
		assertTrue( WndHero.getStatsTab( wnd ).visible );

		tap( wnd.tabs.get( 2 ) );
		assertTrue( WndHero.getTalentsTab( wnd ).visible );
		assertFalse( WndHero.getStatsTab( wnd ).visible );
		assertEquals( 2, WndHero.lastIdx );

		// the window opens again on the last page
		wnd.hide();
		tap( heroInfoButton() );
		wnd = find( Game.scene(), WndHero.class );
		assertTrue( WndHero.getTalentsTab( wnd ).visible );
		WndHero.lastIdx = 0;
	}

	// J26: each stat row of the paste tab starts at its base value and its signed steps add up to
	// the shown total; an equipped ring appears as a step of evasion
	@Test
	public void statRowsSumTheirSteps() {
		TestGame.newGame( HeroClass.WARRIOR );
		RingOfEvasion ring = new RingOfEvasion();
		ring.upgrade( 3 );
		ring.collect();
		assertTrue( ring.doEquip( Dungeon.hero ) );

		boolean ringSeen = false;
		for (HeroStatSummary.StatEntry e : HeroStatSummary.collectCore( Dungeon.hero )) {
			if (e.baseText == null || !e.totalText.matches( "-?\\d+" ) || !e.baseText.matches( "-?\\d+" )) continue;
			int sum = Integer.parseInt( e.baseText );
			for (HeroStatSummary.SourceTerm t : e.terms) {
				int amount = Integer.parseInt( t.amountText.replaceAll( "[^0-9]", "" ) );
				sum += t.positive ? amount : -amount;
				if (t.source.raw == ring) ringSeen = true;
			}
			assertEquals( e.label, Integer.parseInt( e.totalText ), sum );
		}
		assertTrue( ringSeen );
	}
}
