package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.food.Pasty;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.relics.RelicOffer;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Random;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Dagger;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.badlogic.gdx.Input;
import com.watabou.input.KeyEvent;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.ToolbarTest;
import com.watabou.noosa.ColorBlock;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.utils.Point;

import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

public class WndUseItemTest {

	public static WndBag.BagSlot slotOf( Group g, Item item ) {
		for (Gizmo gz : g.membersSnapshot()) {
			if (gz instanceof WndBag.BagSlot && ((WndBag.BagSlot) gz).item() == item) return (WndBag.BagSlot) gz;
			if (gz instanceof Group) {
				WndBag.BagSlot s = slotOf( (Group) gz, item );
				if (s != null) return s;
			}
		}
		return null;
	}

	public static RedButton button( Group g, String text ) {
		for (Gizmo gz : g.membersSnapshot()) {
			if (gz instanceof RedButton && text.equals( ((RedButton) gz).text() )) return (RedButton) gz;
		}
		return null;
	}

	// a tap on an item of the backpack opens its use window with a button per action; the
	// drop button closes both windows and drops the item at the hero's feet
	@Test
	public void useWindowRunsTheChosenAction() {
		TestGame.newGame( HeroClass.WARRIOR );
		Food food = new Food();
		assertTrue( food.collect() );
		WndBag bag = ToolbarTest.openBackpack();
		tap( slotOf( bag, food ) );
		WndUseItem use = find( Game.scene(), WndUseItem.class );
		assertNotNull( use );
		RedButton drop = button( use, food.actionName( Item.AC_DROP, Dungeon.hero ) );
		assertNotNull( drop );
		tap( drop );
		TestGame.step( 5 );
		assertNull( use.parent );
		assertNull( bag.parent );
		assertFalse( Dungeon.hero.belongings.contains( food ) );
		Heap heap = Dungeon.level.heaps.get( Dungeon.hero.pos );
		assertNotNull( heap );
		assertTrue( heap.items.contains( food ) );
	}

	// a long press shows the item's info; a second info window closes the first
	@Test
	public void secondInfoWindowClosesTheFirst() {
		TestGame.newGame( HeroClass.WARRIOR );
		Food food = new Food();
		Pasty pasty = new Pasty();
		food.collect();
		pasty.collect();
		WndBag bag = ToolbarTest.openBackpack();
		WndBag.BagSlot slot = slotOf( bag, food );
		Point p = slot.camera().cameraToScreen( slot.left() + 4, slot.top() + 4 );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.DOWN ) );
		TestGame.step( 60 );
		PointerEvent.addPointerEvent( new PointerEvent( p.x, p.y, 0, PointerEvent.Type.UP ) );
		TestGame.step( 1 );
		WndInfoItem first = find( Game.scene(), WndInfoItem.class );
		assertNotNull( first );
		assertNotNull( bag.parent );

		WndInfoItem second = new WndInfoItem( pasty );
		GameScene.show( second );
		TestGame.step( 1 );
		assertNull( first.parent );
		assertNotNull( second.parent );
	}

	// WndBag with a selector (a scroll of upgrade asks for an item): a tap on an item the
	// selector refuses does nothing, a tap on one it takes hands it over and closes the bag;
	// the back key closes the bag without a choice, and the known scroll goes back to the pack
	@Test
	public void bagSelectionTakesOnlySelectableItems() {
		TestGame.newGame( HeroClass.WARRIOR );
		Food food = new Food();
		Dagger dagger = new Dagger();
		food.collect();
		dagger.collect();
		ScrollOfUpgrade scroll = new ScrollOfUpgrade();
		scroll.quantity( 2 );
		scroll.identify();
		scroll.collect();

		scroll.execute( Dungeon.hero, Scroll.AC_READ );
		TestGame.step( 1 );
		WndBag bag = find( Game.scene(), WndBag.class );
		assertNotNull( bag );
		tap( slotOf( bag, food ) );
		assertNotNull( bag.parent );
		assertNull( find( Game.scene(), WndUseItem.class ) );
		tap( slotOf( bag, dagger ) );
		assertNull( bag.parent );
		assertEquals( 1, dagger.level() );
		TestGame.step( 30 );

		Dungeon.hero.ready = true;
		ScrollOfUpgrade second = Dungeon.hero.belongings.getItem( ScrollOfUpgrade.class );
		second.execute( Dungeon.hero, Scroll.AC_READ );
		TestGame.step( 1 );
		bag = find( Game.scene(), WndBag.class );
		KeyEvent.addKeyEvent( new KeyEvent( Input.Keys.ESCAPE, true ) );
		TestGame.step( 1 );
		KeyEvent.addKeyEvent( new KeyEvent( Input.Keys.ESCAPE, false ) );
		TestGame.step( 1 );
		assertNull( bag.parent );
		assertEquals( 1, dagger.level() );
		assertNotNull( Dungeon.hero.belongings.getItem( ScrollOfUpgrade.class ) );
	}

	// a mob's info window shows its health bar at the share of health it has left, and its
	// question button opens the mob's details
	@Test
	public void mobInfoShowsHealthAndDetails() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = new Rat();
		rat.pos = Dungeon.hero.pos + 2;
		rat.HT = 20;
		rat.HP = 5;
		WndInfoMob wnd = new WndInfoMob( rat );
		GameScene.show( wnd );
		TestGame.step( 1 );
		HealthBar bar = find( wnd, HealthBar.class );
		ColorBlock hp = (ColorBlock) bar.membersSnapshot().get( 2 );
		assertEquals( bar.width() / 4f, hp.width(), 0.01f );
		tap( find( wnd, WndInfoMob.QuestionButton.class ) );
		assertNotNull( find( Game.scene(), WndInfoMob.WndMobDetails.class ) );
	}

	// the attic chest's window: a tap on an offered relic gives it to the hero, resolves the
	// offer and tells the listener
	@Test
	public void relicChoiceGivesTheRelic() {
		TestGame.newGame( HeroClass.WARRIOR );
		Random.pushGenerator( 11 );
		RelicOffer offer = RelicOffer.roll( "attic", 2, Dungeon.hero );
		Random.popGenerator();
		final Relic[] taken = {null};
		WndChooseRelic wnd = new WndChooseRelic( offer, relic -> taken[0] = relic );
		GameScene.show( wnd );
		TestGame.step( 1 );
		Relic first = offer.available( Dungeon.hero ).get( 0 );
		tap( button( wnd, Messages.titleCase( first.name() ) ) );
		assertNotNull( taken[0] );
		assertEquals( first.getClass(), taken[0].getClass() );
		assertTrue( offer.taken );
		assertNull( wnd.parent );
		assertTrue( RelicOffer.owned( Dungeon.hero ).contains( first.getClass() ) );
	}
}
