package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.custom.testmode.EquipmentOmniGenerator;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestBag;
import com.obletra.shatteredpixeldungeon.custom.testmode.WndTestHub;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Ruby;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.testItems;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.pressBack;
import static com.obletra.shatteredpixeldungeon.ui.ToolbarTest.openBackpack;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.shown;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static com.obletra.shatteredpixeldungeon.windows.WndUseItemTest.slotOf;
import static org.junit.Assert.*;

// The bag window at the launcher's screen size, driven by taps on its slots, tabs and buttons.
public class WndBagTest {

	// the weapon in hand has its slot in the bag window with a selector: a gem's selector takes it
	@Test
	public void equippedItemsHaveSlots() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		MeleeWeapon weapon = (MeleeWeapon) hero.belongings.weapon;
		Ruby ruby = new Ruby();
		assertTrue( ruby.collect() );

		tap( slotOf( openBackpack(), ruby ) );
		tap( WndUseItemTest.button( find( Game.scene(), WndUseItem.class ), ruby.actionName( "USE", hero ) ) );
		tap( slotOf( find( Game.scene(), WndBag.class ), weapon ) );
		assertFalse( hero.belongings.contains( ruby ) );
	}

	// with the test mode on, the backpack window shows the test bag's tools in its section below the
	// pack's, and a tool's window opens the hub
	@Test
	public void bagTabsShowTheBagsInTheBackpack() {
		testItems( true );
		try {
			TestGame.newGame( HeroClass.WARRIOR );
			assertNotNull( slotOf( openBackpack(), Dungeon.hero.belongings.getItem( EquipmentOmniGenerator.class ) ) );
			pressBack();
			openTestHub();
			assertTrue( shown( WndTestHub.class ) );
		} finally {
			testItems( false );
		}
	}

	// by taps: the backpack and the test bag's tab
	public static WndBag openTestBag() {
		Hero hero = Dungeon.hero;
		int tab = hero.belongings.getBags().indexOf( hero.belongings.getItem( TestBag.class ) );
		for (Gizmo g : openBackpack().membersSnapshot()) {
			if (g instanceof BagModernLayout.BagTabButton && ((BagModernLayout.BagTabButton) g).index == tab) {
				tap( (BagModernLayout.BagTabButton) g );
			}
		}
		return find( Game.scene(), WndBag.class );
	}

	// by taps: the test bag, the equipment tool's slot and its open button
	public static void openTestHub() {
		Hero hero = Dungeon.hero;
		EquipmentOmniGenerator tool = hero.belongings.getItem( EquipmentOmniGenerator.class );
		tap( slotOf( openTestBag(), tool ) );
		tap( WndUseItemTest.button( find( Game.scene(), WndUseItem.class ), tool.actionName( "OPEN", hero ) ) );
	}
}
