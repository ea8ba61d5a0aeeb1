/*
 * Tests that the crystal necklace's shell effect appears when a burning trap hits the hero who
 * wears it. Test items are switched on for the test and off again in finally. The trap is set up
 * through the test hub's second tab. The component right after the trap entry is tapped to choose
 * a burning trap, then the entry itself is tapped to place one.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.custom.testmode.WndTestHub;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.CrystalNecklaceFX;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.levels.traps.BurningTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.windows.WndHeroTest;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.ui.Component;
import org.junit.Test;

import java.util.ArrayList;

import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.testItems;
import static com.obletra.shatteredpixeldungeon.custom.testmode.TestToolWindowsTest.tapLabel;
import static com.obletra.shatteredpixeldungeon.levels.traps.TrapTest.freeCellBesideHero;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.find;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.pressCell;
import static com.obletra.shatteredpixeldungeon.ui.ToolbarTest.useFromBackpack;
import static com.obletra.shatteredpixeldungeon.windows.WndBagTest.openTestHub;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

public class CrystalNecklaceTest {

	// the hero wears the necklace, the test mode's trap placer (set to a burning trap by its
	// settings button) puts a trap beside him, and he steps on it: the fire's hit brings up the shell
	@Test
	public void theShellShowsWhenTheNecklaceLessensAHit() {
		// testItems(true) is undone in finally, so later tests run without test items even when
		// this one fails.
		testItems( true );
		try {
			TestGame.newGame( HeroClass.WARRIOR );
			CrystalNecklace necklace = new CrystalNecklace();
			necklace.collect();
			useFromBackpack( necklace, EquipableItem.AC_EQUIP );
			openTestHub();
			tapLabel( Messages.get( WndTestHub.class, "tab_2" ) );
			String entry = Messages.get( WndTestHub.class, "e_trap" );
			// The entry's row is its parent's member list; the member right after the entry label
			// is tapped, and the burning trap's name is chosen from what it opens.
			ArrayList<Gizmo> row = find( entry ).parent.membersSnapshot();
			tap( (Component) row.get( row.indexOf( find( entry ) ) + 1 ) );
			tapLabel( Messages.get( BurningTrap.class, "name" ) );
			// The hub is opened again after the choice, and the entry label is tapped this time.
			openTestHub();
			tapLabel( Messages.get( WndTestHub.class, "tab_2" ) );
			tapLabel( entry );
			int cell = freeCellBesideHero();
			// The free cell beside the hero is pressed twice: one press places the trap and the
			// other walks the hero onto it.
			pressCell( cell );
			pressCell( cell );
			boolean shown = false;
			// Steps one frame at a time for up to 600 frames and stops as soon as a
			// CrystalNecklaceFX is found in the scene.
			for (int f = 0; f < 600 && !shown; f++) {
				TestGame.step( 1 );
				shown = WndHeroTest.find( Game.scene(), CrystalNecklaceFX.class ) != null;
			}
			assertTrue( shown );
		} finally {
			testItems( false );
		}
	}
}
