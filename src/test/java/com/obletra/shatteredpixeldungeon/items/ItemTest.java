/*
 * Exercises item behaviour that many kinds share, each test in a freshly started warrior game:
 * collecting into and detaching from the backpack, heaps on level cells, opening a chest by
 * tapping it, equipping and curse locks, throwing through the cell selector, and a save-and-load
 * round trip. The interactive tests select a cell and then step TestGame frames, so the hero's
 * queued action can finish before the assertions look at the result.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GamesInProgress;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Mace;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import org.junit.Test;

import static org.junit.Assert.*;

/** The common ground of every item: backpack, stacks, heaps, equipping, upgrades, throwing, saving. */
public class ItemTest {

	/**
	 * Counts backpack entries that are instances of cls, not their quantities, so one stack of
	 * three honeypots counts as 1.
	 */
	private static int countOf( Hero hero, Class<? extends Item> cls ) {
		int n = 0;
		for (Item i : hero.belongings.backpack.items) if (cls.isInstance( i )) n++;
		return n;
	}

	@Test
	public void collectStacksSimilarItemsAndDetachSplitsOne() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;

		// quantity(2) returns the item itself, so the two-pot stack is collected directly; the
		// single pot collected next must merge into it.
		assertTrue( new Honeypot().quantity( 2 ).collect() );
		assertTrue( new Honeypot().collect() );
		assertEquals( 1, countOf( hero, Honeypot.class ) );
		Honeypot stack = hero.belongings.getItem( Honeypot.class );
		assertEquals( 3, stack.quantity() );

		// Detaching from a stack of 3 hands back a new one-item instance and leaves 2 behind in
		// the original stack.
		Item one = stack.detach( hero.belongings.backpack );
		assertNotSame( stack, one );
		assertEquals( 1, one.quantity() );
		assertEquals( 2, stack.quantity() );

		//the last one leaves the backpack itself
		stack.quantity( 1 );
		// At quantity 1, detach returns the stack object itself and takes it out of the backpack.
		assertSame( stack, stack.detach( hero.belongings.backpack ) );
		assertEquals( 0, countOf( hero, Honeypot.class ) );

		//weapons of different levels never stack
		Sword a = new Sword();
		Sword b = new Sword();
		b.upgrade();
		assertFalse( a.isSimilar( b ) );
	}

	@Test
	public void heapMergesStacksAndPicksUpTopFirst() {
		TestGame.newGame( HeroClass.WARRIOR );
		int cell = Dungeon.hero.pos;
		Dungeon.level.drop( new Honeypot(), cell );
		Sword sword = new Sword();
		Dungeon.level.drop( sword, cell );
		// The second honeypot merges with the first one on the cell, so the heap holds 2 entries
		// rather than 3; drop returns the heap it added to.
		Heap heap = Dungeon.level.drop( new Honeypot(), cell );

		assertEquals( 2, heap.size() );
		// The merged honeypot stack comes off first even though the sword was dropped after the
		// first pot.
		Item top = heap.pickUp();
		assertTrue( top instanceof Honeypot );
		assertEquals( 2, top.quantity() );
		assertSame( sword, heap.pickUp() );
		// Picking up the last item removes the heap from the level's heap map.
		assertNull( Dungeon.level.heaps.get( cell ) );
	}

	@Test
	public void tappingAChestUnderTheHeroOpensItIntoAPlainHeap() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Sword sword = new Sword();
		Heap chest = Dungeon.level.drop( sword, hero.pos );
		// Turning the heap into a chest after the drop leaves the sword inside a closed container
		// under the hero.
		chest.type = Heap.Type.CHEST;

		GameScene.cellSelector.select( hero.pos );
		// 30 frames give the hero's action time to run before the chest state is checked.
		TestGame.step( 30 );
		assertEquals( Heap.Type.HEAP, chest.type );
		assertSame( sword, chest.peek() );
		assertFalse( hero.belongings.backpack.contains( sword ) );

		//a second tap picks the item up
		GameScene.cellSelector.select( hero.pos );
		TestGame.step( 30 );
		assertTrue( hero.belongings.backpack.contains( sword ) );
		assertNull( Dungeon.level.heaps.get( hero.pos ) );
	}

	@Test
	public void equipSwapsWeaponAndCurseLocksIt() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		KindOfWeapon starting = hero.belongings.weapon();
		assertNotNull( starting );

		Sword sword = new Sword();
		sword.collect();
		sword.execute( hero, EquipableItem.AC_EQUIP );
		assertSame( sword, hero.belongings.weapon() );
		// Equipping the sword sends the previously held weapon back to the backpack.
		assertTrue( hero.belongings.backpack.contains( starting ) );
		assertFalse( hero.belongings.backpack.contains( sword ) );

		Mace mace = new Mace();
		mace.cursed = true;
		mace.collect();
		mace.execute( hero, EquipableItem.AC_EQUIP );
		assertSame( mace, hero.belongings.weapon() );
		// Equipping a cursed item reveals its curse.
		assertTrue( mace.cursedKnown );

		//a cursed weapon cannot be taken off nor swapped out
		sword.execute( hero, EquipableItem.AC_EQUIP );
		assertSame( mace, hero.belongings.weapon() );
		mace.execute( hero, EquipableItem.AC_UNEQUIP );
		assertSame( mace, hero.belongings.weapon() );
	}

	@Test
	public void throwLandsTheItemOnTheTargetCell() {
		GameScene scene = TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Mace mace = new Mace();
		mace.collect();

		//an open cell two steps away
		int target = -1;
		// Scans cells in index order for the first open cell without a heap, at distance 2, whose
		// projectile path from the hero stops exactly on it, so the thrown mace cannot land short.
		for (int c = 0; c < Dungeon.level.length() && target == -1; c++) {
			if (Dungeon.level.passable[c] && Dungeon.level.distance( hero.pos, c ) == 2
					&& Dungeon.level.heaps.get( c ) == null
					&& new com.obletra.shatteredpixeldungeon.mechanics.Ballistica( hero.pos, c,
					com.obletra.shatteredpixeldungeon.mechanics.Ballistica.PROJECTILE ).collisionPos == c) {
				target = c;
			}
		}
		assertNotEquals( -1, target );

		// AC_THROW waits for a target cell, which the selection on the next line supplies.
		mace.execute( hero, Item.AC_THROW );
		GameScene.cellSelector.select( target );
		TestGame.step( 60 );

		Heap heap = Dungeon.level.heaps.get( target );
		assertNotNull( heap );
		assertSame( mace, heap.peek() );
		assertFalse( hero.belongings.backpack.contains( mace ) );
	}

	@Test
	public void savedGameKeepsEquippedWeaponLevelAndCurse() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Sword sword = new Sword();
		// upgrade(2) takes the sword to level 2, and identify makes that level known, so both
		// survive the reload checks below.
		sword.upgrade( 2 );
		sword.identify();
		sword.collect();
		sword.execute( hero, EquipableItem.AC_EQUIP );
		Mace mace = new Mace();
		mace.cursed = true;
		mace.collect();

		Dungeon.saveAll();
		// Loads from the slot just saved; the checks then read the newly loaded Dungeon.hero
		// rather than the objects created before the save.
		Dungeon.loadGame( GamesInProgress.curSlot );

		KindOfWeapon w = Dungeon.hero.belongings.weapon();
		assertTrue( w instanceof Sword );
		assertEquals( 2, w.level() );
		assertTrue( w.isIdentified() );
		Mace loaded = Dungeon.hero.belongings.getItem( Mace.class );
		assertTrue( loaded.cursed );
		// The mace's curse was never revealed before saving, so the loaded copy is cursed but not
		// cursedKnown.
		assertFalse( loaded.cursedKnown );
	}
}
