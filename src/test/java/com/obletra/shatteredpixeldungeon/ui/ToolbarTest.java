package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.MovementPenalty;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestBuff;
import com.obletra.shatteredpixeldungeon.custom.testmode.WndTestHub;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestFirearm;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestRing;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfFrost;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.traits.InnateTraitsTest;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.darts.Dart;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotion;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionOfFrost;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dagger;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.weather.ui.WndWeatherController;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.obletra.shatteredpixeldungeon.windows.WndUseItem;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.ui.Component;
import com.watabou.input.PointerEvent;
import com.watabou.utils.Point;
import com.watabou.utils.PathFinder;

import org.junit.Test;

import java.util.ArrayList;

import static com.obletra.shatteredpixeldungeon.custom.testmode.TestHubTest.testItems;
import static com.obletra.shatteredpixeldungeon.custom.testmode.TestToolWindowsTest.tapLabel;
import static com.obletra.shatteredpixeldungeon.windows.WndBagTest.openTestHub;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static com.obletra.shatteredpixeldungeon.windows.WndUseItemTest.button;
import static com.obletra.shatteredpixeldungeon.windows.WndUseItemTest.slotOf;
import static org.junit.Assert.*;

// The toolbar at the bottom of the game scene, used by taps through the screen.
public class ToolbarTest {

	static Toolbar toolbar() {
		Toolbar t = find( Game.scene(), Toolbar.class );
		assertNotNull( "no toolbar on " + Game.scene(), t );
		return t;
	}

	/** A tap on the toolbar's backpack button; returns the bag window it opened. */
	public static WndBag openBackpack() {
		tap( toolbar().btnBackpack );
		WndBag bag = find( Game.scene(), WndBag.class );
		assertNotNull( "the backpack button opened no bag", bag );
		return bag;
	}

	/** Opens the backpack, taps the item and then the button of the action in its window. */
	public static void useFromBackpack( Item item, String action ) {
		WndBag bag = openBackpack();
		InventorySlot slot = slotOf( bag, item );
		assertNotNull( item + " is not in the bag window", slot );
		tap( slot );
		WndUseItem wnd = find( Game.scene(), WndUseItem.class );
		assertNotNull( wnd );
		RedButton btn = button( wnd, item.actionName( action, Dungeon.hero ) );
		assertNotNull( "no " + action + " button", btn );
		tap( btn );
		untilReady();
	}

	static void untilReady() {
		for (int i = 0; i < 600 && !Dungeon.hero.ready; i++) TestGame.step( 1 );
		TestGame.step( 2 );
	}

	// The backpack button opens the bag; from its item window a weapon is equipped (the one in
	// hand goes to the pack), then unequipped from its own slot, and a potion is drunk.
	@Test
	public void backpackEquipsAndDrinks() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Item before = hero.belongings.weapon;
		Dagger dagger = new Dagger();
		dagger.identify().collect();
		PotionOfHealing potion = new PotionOfHealing();
		potion.collect();
		untilReady();

		useFromBackpack( dagger, EquipableItem.AC_EQUIP );
		assertSame( dagger, hero.belongings.weapon );
		assertTrue( hero.belongings.backpack.contains( before ) );
		assertNull( find( Game.scene(), WndBag.class ) );
		useFromBackpack( dagger, EquipableItem.AC_UNEQUIP );
		assertNull( hero.belongings.weapon );
		assertTrue( hero.belongings.backpack.contains( dagger ) );

		hero.HP = 1;
		useFromBackpack( potion, Potion.AC_DRINK );
		assertTrue( hero.HP > 1 );
		assertFalse( hero.belongings.contains( potion ) );
	}

	// a rat two cells from the hero, in his view, that neither moves nor dies soon
	static Rat ratNearby() {
		Hero hero = Dungeon.hero;
		for (int d : PathFinder.NEIGHBOURS8) {
			int c = hero.pos + 2 * d;
			if (Dungeon.level.passable[hero.pos + d] && Dungeon.level.passable[c] && Dungeon.level.heroFOV[c]
					&& Actor.findChar( hero.pos + d ) == null && Actor.findChar( c ) == null) {
				return InnateTraitsTest.ratAt( c );
			}
		}
		throw new AssertionError( "no room for a rat" );
	}

	// An unknown enhanced frost potion, drunk from the backpack, asks for a cell; Back asks
	// whether to waste it, "no" aims again, and the next tap on the rat's cell fires the volley
	@Test
	public void frostPotionFiresAfterCancelAndAimAgain() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = ratNearby();
		EnhancedPotionOfFrost potion = new EnhancedPotionOfFrost();
		potion.collect();
		untilReady();

		useFromBackpack( potion, Potion.AC_DRINK );
		assertNotSame( GameScene.defaultCellListener, GameScene.cellSelector.listener );
		StartPathTest.pressBack();
		TestGame.step( 2 );
		assertTrue( StartPathTest.shown( WndOptions.class ) );
		StartPathTest.tap( Messages.get( EnhancedPotion.class, "no" ) );
		assertFalse( StartPathTest.shown( WndOptions.class ) );

		StartPathTest.tapCell( rat.pos );
		assertFalse( StartPathTest.shown( WndOptions.class ) );
		assertTrue( rat.HP < rat.HT );
		assertNotNull( rat.buff( Chill.class ) );
	}

	// A potion of frost thrown at the hero's own cell chills him while he waits in its gas
	@Test
	public void frostGasChillsWhileTheHeroStandsInIt() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		PotionOfFrost potion = new PotionOfFrost();
		potion.collect();
		untilReady();

		useFromBackpack( potion, Item.AC_THROW );
		StartPathTest.tapCell( hero.pos );
		for (int i = 0; i < 3; i++) {
			tap( toolbar().btnWait );
			untilReady();
			assertNotNull( hero.buff( Chill.class ) );
		}
	}

	// Snow set by the test mode's weather controller chills the new hero as he waits; after the
	// title and continue he keeps the chill and it goes on
	@Test
	public void snowChillsTheWaitingHeroThroughContinue() {
		testItems( true );
		try {
			TestGame.newGame( HeroClass.WARRIOR );
			StartPathTest.takeStairs( Dungeon.level.exit() );
			openTestHub();
			tapLabel( Messages.get( WndTestHub.class, "tab_2" ) );
			tapLabel( Messages.get( WndTestHub.class, "e_weather" ) );
			StartPathTest.tap( Messages.get( WndWeatherController.class, "btn_freeze" ) );
			StartPathTest.tap( Messages.get( WndWeatherController.class, "btn_done" ) );
			for (int i = 0; i < 3; i++) {
				tap( toolbar().btnWait );
				untilReady();
			}
			Temperature temp = Dungeon.hero.buff( Temperature.class );
			assertNotNull( temp );
			float cold = temp.exposure;
			assertTrue( cold < 0 );

			StartPathTest.toTitleAndContinue();
			tap( toolbar().btnWait );
			untilReady();
			assertTrue( Dungeon.hero.buff( Temperature.class ).exposure < cold );
		} finally {
			testItems( false );
		}
	}

	// a press held on the component until it counts as a long one
	public static void longPress( Component c ) {
		Point p = c.camera().cameraToScreen( c.left() + c.width() / 2f, c.top() + c.height() / 2f );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.DOWN ) );
		TestGame.step( 60 );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.UP ) );
		TestGame.step( 1 );
	}

	// A long press on wait rests the hurt hero until his health is full, and no longer
	@Test
	public void restEndsAtFullHealth() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		hero.HP = hero.HT - 2;
		untilReady();

		longPress( toolbar().btnWait );
		for (int i = 0; i < 3000 && hero.resting; i++) TestGame.step( 1 );
		assertFalse( hero.resting );
		assertEquals( hero.HT, hero.HP );
		assertTrue( "rested until turn " + Actor.now(), Actor.now() < 50 );
	}

	// Wait passes a turn; a long press rests turn after turn until Back stops it; search finds a
	// secret door two cells away
	@Test
	public void waitRestsAndSearchFinds() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		untilReady();

		float before = Actor.now();
		tap( toolbar().btnWait );
		untilReady();
		assertEquals( before + 1f, Actor.now(), 0.01f );

		longPress( toolbar().btnWait );
		TestGame.step( 30 );
		assertTrue( hero.resting );
		assertTrue( Actor.now() > before + 3f );
		StartPathTest.pressBack();
		untilReady();
		assertFalse( hero.resting );

		int door = -1;
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = hero.pos + 2 * n;
			if (Actor.findChar( c ) == null && Dungeon.level.heaps.get( c ) == null
					&& Dungeon.level.getTransition( c ) == null) {
				door = c;
				break;
			}
		}
		Level.set( door, Terrain.SECRET_DOOR );
		before = Actor.now();
		tap( toolbar().btnSearch );
		untilReady();
		assertEquals( Terrain.DOOR, Dungeon.level.map[door] );
		assertTrue( Actor.now() >= before + 2f );
	}

	// A tap on an empty quick slot asks for its item from the backpack; a tap on the filled slot
	// throws a dart at the tapped rat, and then two taps throw the next one at the rat again
	@Test
	public void quickSlotThrowsDartsAtTheLastTarget() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = ratNearby();
		Dart darts = new Dart();
		darts.quantity( 5 ).collect();
		untilReady();

		QuickSlotButton slot = toolbar().btnQuick[0];
		tap( slot );
		WndBag bag = find( Game.scene(), WndBag.class );
		tap( slotOf( bag, darts ) );
		assertNull( bag.parent );
		TestGame.step( 1 );
		assertSame( darts, slot.item );

		tap( slot );
		assertNotSame( GameScene.defaultCellListener, GameScene.cellSelector.listener );
		StartPathTest.tapCell( rat.pos );
		assertEquals( 4, darts.quantity() );
		assertSame( rat, QuickSlotButton.lastTarget );
		int hp = rat.HP;
		assertTrue( hp < rat.HT );

		tap( slot );
		tap( slot );
		untilReady();
		assertEquals( 3, darts.quantity() );
		assertTrue( rat.HP < hp );
	}

	// darts put on a quick slot by taps are on it again after going down, the title and continue
	@Test
	public void quickSlotKeptThroughContinue() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dart darts = new Dart();
		darts.collect();
		untilReady();
		tap( toolbar().btnQuick[0] );
		tap( slotOf( find( Game.scene(), WndBag.class ), darts ) );

		StartPathTest.takeStairs( Dungeon.level.exit() );
		StartPathTest.toTitleAndContinue();
		Item slotted = toolbar().btnQuick[0].item;
		assertTrue( slotted instanceof Dart && Dungeon.hero.belongings.backpack.contains( slotted ) );
	}

	// the same while the inventory is lost (by the test mode's buff tool, tenth of its other buffs)
	@Test
	public void quickSlotKeptThroughContinueWithTheInventoryLost() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		testItems( false );
		Dart darts = new Dart();
		darts.collect();
		untilReady();
		tap( toolbar().btnQuick[0] );
		tap( slotOf( find( Game.scene(), WndBag.class ), darts ) );
		StartPathTest.takeStairs( Dungeon.level.exit() );
		openTestHub();
		tapLabel( Messages.get( WndTestHub.class, "tab_3" ) );
		tapLabel( Messages.get( WndTestHub.class, "e_buff" ) );
		tapLabel( Messages.get( TestBuff.class, "tab_2" ) );
		TestBuff.WndSetBuff wnd = find( Game.scene(), TestBuff.WndSetBuff.class );
		ArrayList<IconButton> icons = new ArrayList<>();
		for (Gizmo g : wnd.membersSnapshot()) {
			if (g instanceof IconButton && g.parent == wnd) icons.add( (IconButton) g );
		}
		tap( icons.get( 9 ) );
		tapLabel( Messages.get( TestBuff.class, "ac_apply_hero" ) );
		assertTrue( Dungeon.hero.belongings.lostInventory() );
		for (int i = 0; i < 5 && GameScene.showingWindow(); i++) StartPathTest.pressBack();

		StartPathTest.toTitleAndContinue();
		assertTrue( toolbar().btnQuick[0].item instanceof Dart );
	}

	// a new test run: the test mode's firearm tool makes a gun, taken in hand from the backpack
	static void gunInHand() {
		testItems( true );
		TestGame.newGame( HeroClass.WARRIOR );
		testItems( false );
		openTestHub();
		tapLabel( Messages.get( WndTestHub.class, "e_firearm" ) );
		tapLabel( Messages.get( TestFirearm.class, "tab_0" ) );
		StartPathTest.tap( Messages.get( TestRing.SettingsWindow.class, "create_button" ) );
		for (int i = 0; i < 5 && GameScene.showingWindow(); i++) StartPathTest.pressBack();
		Firearm gun = Dungeon.hero.belongings.getItem( Firearm.class );
		useFromBackpack( gun, EquipableItem.AC_EQUIP );
		assertSame( gun, Dungeon.hero.belongings.weapon() );
	}

	// Each wait with a gun in hand builds up the aim, to three stacks at most; the scene holds the
	// aim's lines once
	@Test
	public void waitWithAGunAims() {
		gunInHand();
		for (int i = 1; i <= 4; i++) {
			tap( toolbar().btnWait );
			untilReady();
			assertEquals( Math.min( i, 3 ), Dungeon.hero.buff( Aiming.class ).stacks );
		}
		int lines = 0;
		for (Gizmo g : Game.scene().membersSnapshot()) if (g instanceof Aiming.AimingLines) lines++;
		assertEquals( 1, lines );
	}

	// A step by a cell tap while aiming brings the movement penalty, and the next step adds to it
	@Test
	public void stepWhileAimingBringsMovementPenalty() {
		gunInHand();
		Hero hero = Dungeon.hero;
		int d = StartPathTest.walkToStraightWay( 0, 2 );
		for (int i = 0; i < 3; i++) {
			tap( toolbar().btnWait );
			untilReady();
		}
		StartPathTest.tapCell( hero.pos + d );
		float penalty = hero.buff( MovementPenalty.class ).penalty;
		StartPathTest.tapCell( hero.pos + d );
		assertTrue( hero.buff( MovementPenalty.class ).penalty > penalty );
	}
}
