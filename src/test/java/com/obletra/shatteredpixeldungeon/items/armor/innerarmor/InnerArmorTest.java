/*
 * Covers inner armor through the hero's belongings and the game hooks: equipping into the
 * innerArmor slot, the damage reduction the hook reports, durability loss on hits, repair with the
 * repair tool, and recycling refused for worn cursed armor. Repair and recycle go through the bag
 * window the tool opens, reached with helpers imported from other test classes; openBag fails the
 * test if no such window is open.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.RepairTool;
import com.obletra.shatteredpixeldungeon.items.armor.LeatherArmor;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.items.food.newfood.BoneEaterCucumberTest.openBag;
import static com.obletra.shatteredpixeldungeon.ui.ToolbarTest.useFromBackpack;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static com.obletra.shatteredpixeldungeon.windows.WndUseItemTest.slotOf;
import static org.junit.Assert.*;

public class InnerArmorTest {

	@Test
	public void equippedInnerArmorAddsDrAndWearsDown() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		// Strength is raised to 20 before equipping, and the DR range below is checked at that
		// strength.
		hero.STR = 20;
		RivetChainmail mail = new RivetChainmail();
		assertTrue( mail.collect() );
		mail.execute( hero, "EQUIP" );
		assertSame( mail, hero.belongings.innerArmor );
		assertFalse( hero.belongings.backpack.contains( mail ) );

		// Asks the hook for damage reduction with null as the second argument; the roll must land
		// between 6 and 12 inclusive.
		int dr = GameHooks.triggerInnerArmorDR( hero, null );
		assertTrue( "dr " + dr, dr >= 6 && dr <= 12 );

		// A hit of 4 must leave durability strictly between 190 and 200.
		GameHooks.triggerInnerArmorTakeDamage( hero, null, 4 );
		assertTrue( mail.durability < 200 && mail.durability > 190 );
	}

	@Test
	public void repairSpendsOneMatchingMaterial() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		RivetChainmail mail = new RivetChainmail();
		mail.collect();
		mail.durability = 50;
		RepairTool tool = new RepairTool();
		tool.collect();

		// no iron: nothing happens
		tool.execute( hero, "repair" );
		// With no iron in the backpack, choosing the mail in the bag leaves durability at 50.
		openBag().selector().onSelect( mail );
		assertEquals( 50, mail.durability, 0.01f );

		// Cloth is collected as well, to show that repair spends only the matching material and
		// leaves the cloth alone.
		new ClothMaterial().collect();
		IronChunk iron = new IronChunk();
		iron.quantity( 2 );
		iron.collect();
		TestGame.step( 1 );
		tool.execute( hero, "repair" );
		openBag().selector().onSelect( mail );
		// One repair takes durability from 50 to 200 and spends one of the 2 iron chunks, leaving
		// 1.
		assertEquals( 200, mail.durability, 0.01f );
		assertEquals( 1, hero.belongings.getItem( IronChunk.class ).quantity() );
		assertNotNull( hero.belongings.getItem( ClothMaterial.class ) );
	}

	// a cursed armor the hero wears cannot be recycled off him
	@Test
	public void recyclingWornCursedArmorLeavesItOn() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		LeatherArmor armor = new LeatherArmor();
		armor.cursed = true;
		armor.collect();
		RepairTool tool = new RepairTool();
		tool.collect();
		// useFromBackpack drives both actions through the backpack interface instead of calling
		// execute directly.
		useFromBackpack( armor, EquipableItem.AC_EQUIP );
		useFromBackpack( tool, "recycle" );
		// Tapping the worn armor's slot in the recycle bag is the selection; the armor must stay
		// on and no leather material may appear.
		tap( slotOf( openBag(), armor ) );
		assertSame( armor, hero.belongings.armor );
		assertNull( hero.belongings.getItem( LeatherMaterial.class ) );
	}
}
