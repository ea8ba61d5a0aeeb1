package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ThreadEntangle;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.ui.ToolbarTest;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.tap;
import static org.junit.Assert.*;

public class PanProjectileWeaponTest {

	// A pan equipped from the backpack is thrown at a foe three cells away: each tap sends one
	// ammo out until none is left, then the hero walks up; the pan's action button recalls it
	@Test
	public void panIsThrownUntilOutOfAmmoAndRecalled() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		//strong enough for the spool, so that its slow swings do not let the entanglement wear off
		hero.STR = 20;
		ThreadSpool spool = new ThreadSpool();
		spool.identify().collect();
		ToolbarTest.useFromBackpack( spool, EquipableItem.AC_EQUIP );
		int d = StartPathTest.walkToFreeLine( 3 );
		Rat rat = new Rat();
		rat.HP = rat.HT = 1000;
		rat.paralysed = 1000;
		rat.pos = hero.pos + 3 * d;
		GameScene.add( rat );

		int from = hero.pos, max = spool.ammo;
		assertTrue( max > 0 );
		for (int out = 1; out <= max; out++) {
			StartPathTest.tapCell( rat.pos );
			assertEquals( from, hero.pos );
			assertEquals( max - out, spool.ammo );
			assertEquals( out, spool.outAmmo );
			assertFalse( spool.isPerformingRangedAttack );
		}
		assertNotNull( rat.buff( ThreadEntangle.class ) );

		StartPathTest.tapCell( rat.pos );
		assertNotEquals( from, hero.pos );
		assertEquals( 0, spool.ammo );

		tap( SpecialWeaponBuffs.globalButton );
		assertEquals( max, spool.ammo );
		assertEquals( 0, spool.outAmmo );
	}

	// A spool thrown at a foe leaves bloom-bleed on it; the first melee hit deals and spends it,
	// so a second hit right after deals none of it again
	@Test
	public void aMeleeHitSpendsTheBleedItDeals() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		//strong enough that the bleed does not wear off before the hero walks up
		hero.STR = 20;
		ThreadSpool spool = new ThreadSpool();
		spool.identify().collect();
		ToolbarTest.useFromBackpack( spool, EquipableItem.AC_EQUIP );
		int d = StartPathTest.walkToFreeLine( 3 );
		Rat rat = new Rat();
		rat.HP = rat.HT = 1000;
		rat.paralysed = 1000;
		rat.pos = hero.pos + 3 * d;
		GameScene.add( rat );

		StartPathTest.tapCell( rat.pos );
		assertNotNull( rat.buff( BloomBleed.class ) );
		StartPathTest.walkTo( rat.pos - d );
		int before = rat.HP;
		StartPathTest.tapCell( rat.pos );
		assertTrue( rat.HP < before );
		int afterFirst = rat.HP;
		StartPathTest.tapCell( rat.pos );
		assertEquals( afterFirst, rat.HP );
	}
}
