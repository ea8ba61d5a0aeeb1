package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestFirearm;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestForestRangerRewards;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestRelic;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.crystal.CrystalCraft;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.OrchardLighting;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.InventorySlot;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.windows.WndHeroTest;
import com.obletra.shatteredpixeldungeon.windows.WndRelic;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Halo;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;

import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.find;
import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.testItems;
import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.shown;
import static com.obletra.shatteredpixeldungeon.ui.ToolbarTest.openBackpack;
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
	public static void tapLabel( String label ) {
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

	// the firearm generator's level bar sets the level of the gun it gives
	@Test
	public void firearmGeneratorLevelBarSetsTheGunsLevel() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		openTestHub();
		tapLabel( Messages.get( WndTestHub.class, "e_firearm" ) );
		// the guns' tab (the window keeps the tab it was left on)
		tapLabel( Messages.get( TestFirearm.class, "tab_0" ) );
		tapLabel( "+3" );
		int before = hero.belongings.backpack.items.size();
		for (StyledButton b : find( StyledButton.class )) {
			if (b.text().endsWith( "create_button" )) tap( b );
		}
		assertEquals( before + 1, hero.belongings.backpack.items.size() );
		Item made = hero.belongings.backpack.items.get( before );
		assertTrue( made instanceof Firearm );
		assertEquals( 3, made.level() );
	}

	// a narrow orchard put down by the test mode's room placer brings its light, once
	@Test
	public void narrowOrchardIsLit() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		int w = Dungeon.level.width();
		int target = (Dungeon.level.height() / 2) * w + w / 2;
		// the room placer's entry of the hub, then a tap on the cell
		openTestHub();
		tapLabel( Messages.get( WndTestHub.class, "tab_2" ) );
		tapLabel( Messages.get( WndTestHub.class, "e_room" ) );
		StartPathTest.pressCell( target );
		TestGame.step( 2 );
		OrchardLighting light = null;
		for (CustomTilemap t : Dungeon.level.customTiles) {
			if (t instanceof OrchardLighting) light = (OrchardLighting) t;
		}
		assertNotNull( light );
		int groups = 0;
		for (Gizmo g : WndHeroTest.find( Game.scene(), OrchardLighting.LightingGroup.class ).parent.membersSnapshot()) {
			if (g instanceof OrchardLighting.LightingGroup && g.alive) groups++;
		}
		assertEquals( 1, groups );
		// the hero stands outside: the light stays dark
		assertEquals( 0f, WndHeroTest.find( Game.scene(), Halo.class ).am, 0.001f );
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

	// a relic gained by the relic tool has its slot in the backpack window; a tap shows the relic
	@Test
	public void gainedRelicShowsInTheBackpack() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		openTestHub();
		tapLabel( Messages.get( WndTestHub.class, "e_relic" ) );
		tapLabel( Messages.get( TestRelic.class, "btn_gain" ) );
		Relic relic = Dungeon.hero.belongings.relics.get( 0 );
		for (int i = 0; i < 5 && GameScene.showingWindow(); i++) StartPathTest.pressBack();
		openBackpack();
		for (InventorySlot s : find( InventorySlot.class )) {
			if (s.item() == relic) tap( s );
		}
		assertTrue( shown( WndRelic.class ) );
	}

	// the ranger rewards tool gives a crystal ring, and its age entry makes the young ring older
	@Test
	public void rangerToolAgesAYoungCrystalRing() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		for (String opt : new String[]{ "opt_ring", "opt_age" }) {
			openTestHub();
			tapLabel( Messages.get( WndTestHub.class, "tab_3" ) );
			tapLabel( Messages.get( WndTestHub.class, "e_ranger" ) );
			tapLabel( Messages.get( TestForestRangerRewards.class, opt, 500 ) );
		}
		// a turn passes; the ring is 500 turns older, not fresh again
		StartPathTest.tapCell( Dungeon.hero.pos );
		CrystalCraft craft = null;
		for (Item i : Dungeon.hero.belongings) if (CrystalCraft.of( i ) != null) craft = CrystalCraft.of( i );
		assertTrue( "remaining " + craft.remaining(), craft.remaining() < 1001f );
	}

	// the buff tool stacks an elemental adhesion the hero already has: strength 3 twice gives
	// 3 + 2 layers
	@Test
	public void buffToolStacksAnAdhesionOnTheHero() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		openTestHub();
		tapLabel( Messages.get( WndTestHub.class, "tab_3" ) );
		tapLabel( Messages.get( WndTestHub.class, "e_buff" ) );
		tapLabel( Messages.get( TestBuff.class, "tab_3" ) );
		// the dark adhesion is the fourth icon of the last tab
		ArrayList<IconButton> icons = new ArrayList<>();
		for (IconButton b : find( IconButton.class )) if (b.parent instanceof TestBuff.WndSetBuff) icons.add( b );
		tap( icons.get( 3 ) );
		tapLabel( "3" );
		tapLabel( Messages.get( TestBuff.class, "ac_apply_hero" ) );
		tapLabel( Messages.get( TestBuff.class, "ac_apply_hero" ) );
		assertEquals( 5, Dungeon.hero.buff( DarkAdhesion.class ).layers );
	}
}
