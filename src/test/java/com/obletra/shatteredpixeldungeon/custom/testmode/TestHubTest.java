/*
 * Tests the test hub reached through the omni items of a test-mode run, plus the helpers used by
 * the other test-mode tests. testItems turns the mode on by writing the settings file. find walks
 * the current scene's widget tree, entries keeps the labelled action buttons, and button clicks by
 * label. Each hub test turns test items on before newGame and relies on the @After method to turn
 * them off.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.lang.reflect.Field;

import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.click;
import static org.junit.Assert.*;

public class TestHubTest {

	// the settings toggle has no setter in the game's code: it is written into the settings file
	public static void testItems( boolean on ) {
		// The value must be flushed before newGame reads the settings.
		TestGame.settings().putBoolean( SPDSettings.KEY_TEST_ITEMS, on ).flush();
	}

	@After
	public void off() {
		testItems( false );
	}

	/**
	 * A depth-first, pre-order walk over membersSnapshot, so widgets added or removed during the
	 * walk do not disturb it. A match that is itself a Group is added, and its children are
	 * searched as well.
	 */
	public static <T> ArrayList<T> find( Group root, Class<T> cls, ArrayList<T> out ) {
		for (Gizmo g : root.membersSnapshot()) {
			if (cls.isInstance( g )) out.add( cls.cast( g ) );
			if (g instanceof Group) find( (Group) g, cls, out );
		}
		return out;
	}

	/**
	 * Searches from the current scene, so only what is on screen right now is found.
	 */
	static <T> ArrayList<T> find( Class<T> cls ) {
		return find( Game.scene(), cls, new ArrayList<>() );
	}

	/**
	 * Action buttons with empty text are left out, so the counts below cover labelled entries
	 * only.
	 */
	static ArrayList<TestUi.ActionBtn> entries() {
		ArrayList<TestUi.ActionBtn> out = new ArrayList<>();
		for (TestUi.ActionBtn b : find( TestUi.ActionBtn.class )) {
			if (!b.text().isEmpty()) out.add( b );
		}
		return out;
	}

	// clicks the button of the open windows whose label ends with the text
	static void button( String label ) {
		// The first match in tree order wins. endsWith lets a label such as "+3" match a longer
		// button text.
		for (StyledButton b : find( StyledButton.class )) {
			if (b.text().endsWith( label )) {
				click( b );
				return;
			}
		}
		throw new AssertionError( "no button " + label );
	}

	@Test
	public void aTestRunCarriesTheBagAndTheOmniItemsOpenTheHub() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		TestBag bag = hero.belongings.getItem( TestBag.class );
		assertNotNull( bag );
		// The bag starts with five tools and refuses an ordinary gem.
		assertEquals( 5, bag.items.size() );
		assertFalse( bag.canHold( new com.obletra.shatteredpixeldungeon.items.materials.gems.Ruby() ) );

		Item supply = hero.belongings.getItem( SupplyOmniGenerator.class );
		supply.execute( hero, "OPEN" );
		// The supply item opens tab 1, which has three entries.
		assertEquals( 1, WndTestHub.lastTab );
		assertEquals( 3, entries().size() );
		// Closed so that the next item opens its own tab in a fresh window.
		find( WndTestHub.class ).get( 0 ).hide();

		hero.belongings.getItem( EquipmentOmniGenerator.class ).execute( hero, "OPEN" );
		assertEquals( 0, WndTestHub.lastTab );
		assertEquals( 9, entries().size() );

		// quick bar: heal
		hero.HP = 1;
		ArrayList<TestUi.PillBtn> pills = find( TestUi.PillBtn.class );
		// Pill 3 of the quick bar heals the hero to full.
		click( pills.get( 3 ) );
		assertEquals( hero.HT, hero.HP );
		// the other tabs
		click( pills.get( 6 + 2 ) );
		assertEquals( 2, WndTestHub.lastTab );
		assertEquals( 7, entries().size() );
	}

	@Test
	public void theMeleeGeneratorGivesTheChosenWeaponLevelAndCurse() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		hero.belongings.getItem( EquipmentOmniGenerator.class ).execute( hero, "OPEN" );
		click( entries().get( 0 ) );
		// Slot 3 has to match Generator.Category.WEAPON.classes[3] in the assertion below.
		click( find( TestUi.SlotBtn.class ).get( 3 ) );
		button( "+3" );
		button( "curse_chk" );
		int before = hero.belongings.backpack.items.size();
		button( "btn_create" );
		assertEquals( before + 1, hero.belongings.backpack.items.size() );
		// The new weapon is appended, so it sits at the old size as its index.
		Item made = hero.belongings.backpack.items.get( before );
		assertSame( Generator.Category.WEAPON.classes[3], made.getClass() );
		assertEquals( 3, made.level() );
		assertTrue( made.cursed );
	}

	@Test
	public void debugTerminalIsNotInAPlainRun() {
		TestGame.newGame( HeroClass.WARRIOR );
		// A run without test items has no test bag and no debug terminal.
		assertFalse( TestModeBridge.hasTestBag( Dungeon.hero ) );
		assertNull( Dungeon.hero.belongings.getItem( DebugOmniTerminal.class ) );
	}
}
