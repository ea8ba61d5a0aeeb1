/*
 * Drives the test-mode buff tool by taps to put a disguise on the hero and take it off again. The
 * disguise is checked in two places: the status pane's portrait and the hero's sprite. Both
 * textures are saved before the disguise, so the identity checks can tell that each one was
 * replaced and then restored.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.HeroDisguise;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.StatusPane;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.testItems;
import static com.obletra.shatteredpixeldungeon.custom.testmode.TestToolWindowsTest.tapLabel;
import static com.obletra.shatteredpixeldungeon.windows.WndBagTest.openTestHub;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

// The test mode's buff tool puts a disguise on the hero: it shows on the status pane's portrait
// and on his sprite.
public class DisguisePortraitTest {

	/**
	 * Turns test items off after each test so that later tests start plain runs.
	 */
	@After
	public void off() {
		testItems( false );
	}

	/**
	 * Reads the private field avatar by reflection from the first StatusPane found in the current
	 * scene; if that field is renamed, this throws and the test errors.
	 */
	static Image portrait() throws Exception {
		Field f = StatusPane.class.getDeclaredField( "avatar" );
		f.setAccessible( true );
		return (Image) f.get( find( Game.scene(), StatusPane.class ) );
	}

	// the buff tool's disguise, put on the hero and taken off again by its buttons
	@Test
	public void aDisguiseShowsOnThePortraitAndTheSprite() throws Exception {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		// The textures are kept as objects so that assertSame and assertNotSame compare identity,
		// not content.
		Object own = portrait().texture;
		Object sheet = Dungeon.hero.sprite.texture;
		openTestHub();
		// Buttons are found by their translated labels, so the path is tab, then the buff entry,
		// then the buff window's first tab.
		tapLabel( Messages.get( WndTestHub.class, "tab_3" ) );
		tapLabel( Messages.get( WndTestHub.class, "e_buff" ) );
		tapLabel( Messages.get( TestBuff.class, "tab_0" ) );
		// the disguise is the third icon of the first tab
		TestBuff.WndSetBuff wnd = find( Game.scene(), TestBuff.WndSetBuff.class );
		ArrayList<IconButton> icons = new ArrayList<>();
		// Only direct children of the window are taken, so icon buttons nested deeper do not shift
		// the index used below.
		for (Gizmo g : wnd.membersSnapshot()) {
			if (g instanceof IconButton && g.parent == wnd) icons.add( (IconButton) g );
		}
		tap( icons.get( 2 ) );
		tapLabel( Messages.get( TestBuff.class, "ac_apply_hero" ) );
		assertNotNull( Dungeon.hero.buff( HeroDisguise.class ) );
		assertNotSame( own, portrait().texture );
		// The disguised portrait must use the very texture that HeroSprite.avatar gives for the
		// hero.
		assertSame( HeroSprite.avatar( Dungeon.hero ).texture, portrait().texture );
		assertNotSame( sheet, Dungeon.hero.sprite.texture );

		tapLabel( Messages.get( TestBuff.class, "btn_clear_cur" ) );
		assertNull( Dungeon.hero.buff( HeroDisguise.class ) );
		// Clearing the buff puts the original texture objects back, not merely equal ones.
		assertSame( own, portrait().texture );
		assertSame( sheet, Dungeon.hero.sprite.texture );
	}
}
