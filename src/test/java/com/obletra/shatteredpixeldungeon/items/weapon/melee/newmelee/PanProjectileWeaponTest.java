package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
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
}
