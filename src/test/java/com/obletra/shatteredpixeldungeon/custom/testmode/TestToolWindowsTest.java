package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestFirearm;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import org.junit.After;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.find;
import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.testItems;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.shown;
import static com.obletra.shatteredpixeldungeon.windows.WndBagTest.openTestHub;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

// The test tools' windows, reached from the test bag by taps; their tabs switch without a crash.
public class TestToolWindowsTest {

	@After
	public void off() {
		testItems( false );
	}

	// a tap on the shown button of the open windows with the given label
	static void tapLabel( String label ) {
		for (StyledButton b : find( StyledButton.class )) {
			if (b.exists && b.visible && b.text().equals( label )) {
				tap( b );
				return;
			}
		}
		fail( "no button " + label );
	}

	// the firearm generator's bullets tab offers the eight bullets, not their base class
	@Test
	public void firearmGeneratorShowsTheBullets() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		openTestHub();
		tapLabel( Messages.get( WndTestHub.class, "e_firearm" ) );
		tapLabel( Messages.get( TestFirearm.class, "tab_1" ) );
		TestGame.step( 2 );
		assertTrue( shown( TestFirearm.SettingsWindow.class ) );
		int shownSlots = 0;
		for (TestUi.SlotBtn b : find( TestUi.SlotBtn.class )) {
			if (b.visible) shownSlots++;
		}
		assertEquals( 8, shownSlots );
	}

	// the buff window's tabs rebuild its icons, and the game goes on
	@Test
	public void buffWindowTabsSwitch() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		openTestHub();
		tapLabel( Messages.get( WndTestHub.class, "tab_3" ) );
		tapLabel( Messages.get( WndTestHub.class, "e_buff" ) );
		tapLabel( Messages.get( TestBuff.class, "tab_1" ) );
		tapLabel( Messages.get( TestBuff.class, "tab_0" ) );
		TestGame.step( 2 );
		assertTrue( shown( TestBuff.WndSetBuff.class ) );
	}
}
