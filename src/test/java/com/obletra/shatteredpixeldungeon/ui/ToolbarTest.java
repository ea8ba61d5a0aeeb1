package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dagger;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndUseItem;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;

import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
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

	/** The slot of the item in the window, or null. */
	public static InventorySlot slotOf( Group g, Item item ) {
		for (Gizmo gz : g.membersSnapshot()) {
			if (gz instanceof InventorySlot && ((InventorySlot) gz).item() == item) return (InventorySlot) gz;
			if (gz instanceof Group) {
				InventorySlot s = slotOf( (Group) gz, item );
				if (s != null) return s;
			}
		}
		return null;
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

	static RedButton button( Group g, String text ) {
		for (Gizmo gz : g.membersSnapshot()) {
			if (gz instanceof RedButton && text.equals( ((RedButton) gz).text() )) return (RedButton) gz;
		}
		return null;
	}

	static void untilReady() {
		for (int i = 0; i < 600 && !Dungeon.hero.ready; i++) TestGame.step( 1 );
		TestGame.step( 2 );
	}

	// The backpack button opens the bag; from its item window a weapon is equipped (the one in
	// hand goes to the pack) and a potion is drunk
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

		hero.HP = 1;
		useFromBackpack( potion, Potion.AC_DRINK );
		assertTrue( hero.HP > 1 );
		assertFalse( hero.belongings.contains( potion ) );
	}
}
