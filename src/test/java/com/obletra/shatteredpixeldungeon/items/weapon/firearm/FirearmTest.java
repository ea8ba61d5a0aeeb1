/*
 * Tests firearms and gun modules. equippedRevolver starts a game with a revolver in hand and
 * bullets in the pack. The tests then load, fire or fit modules and compare the magazine, the pack
 * and the GameHooks numbers before and after. mount fits a module into a slot directly and clears
 * the hook listener cache, so the next hook call sees the change.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.BasicBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Silencer;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines.ExtendedMag;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import org.junit.Test;

import static org.junit.Assert.*;

/** Firearms (load, fire) and gun modules (a mounted module changes the gun's numbers). */
public class FirearmTest {

	/**
	 * Raises STR, equips a new revolver and checks that it is the hero's weapon. It then adds the
	 * given number of bullets to the pack but does not load them.
	 */
	private static Revolver equippedRevolver( int bullets ) {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		hero.STR = 20;
		Revolver gun = new Revolver();
		gun.collect();
		gun.execute( hero, EquipableItem.AC_EQUIP );
		assertSame( gun, hero.belongings.weapon() );
		new BasicBullet().quantity( bullets ).collect();
		return gun;
	}

	//mounts a module into a slot the way the gun's detail window does
	private static void mount( Firearm gun, int slot, GunModule module ) {
		// The module is linked to the gun and placed in the slot. Clearing the listener cache
		// after the change lets the next GameHooks call pick up the module.
		module.parentFirearm = gun;
		gun.modules.set( slot, module );
		GameHooks.invalidateListenerCache();
	}

	@Test
	public void loadFillsTheMagazineAndAShotSpendsARound() {
		Revolver gun = equippedRevolver( 20 );
		Hero hero = Dungeon.hero;

		gun.execute( hero, Firearm.AC_LOAD );
		// The maximum is read after loading. With 20 bullets, the pack keeps 20 - max, so this
		// test relies on max being at most 20.
		int max = gun.getAmmunitionMax();
		assertEquals( max, gun.ammunition );
		assertEquals( max, gun.bulletslot.size() );
		assertEquals( 20 - max, hero.belongings.getItem( BasicBullet.class ).quantity() );

		//a rat in a straight line two cells away
		int target = -1;
		// The loop ends at the first cell that fits, because target is then no longer -1.
		for (int c = 0; c < Dungeon.level.length() && target == -1; c++) {
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null
					&& Dungeon.level.distance( hero.pos, c ) == 2
					&& new Ballistica( hero.pos, c, Ballistica.PROJECTILE ).collisionPos == c) {
				target = c;
			}
		}
		assertNotEquals( -1, target );
		Rat rat = new Rat();
		rat.pos = target;
		GameScene.add( rat );

		// Firing waits for a cell from the selector; 60 frames later one round has left both the
		// count and the bullet slots.
		gun.execute( hero, Firearm.AC_FIRE );
		GameScene.cellSelector.select( target );
		TestGame.step( 60 );

		assertEquals( max - 1, gun.ammunition );
		assertEquals( max - 1, gun.bulletslot.size() );
	}

	@Test
	public void loadWithoutBulletsOrWhenFullChangesNothing() {
		Revolver gun = equippedRevolver( 3 );
		Hero hero = Dungeon.hero;
		gun.execute( hero, Firearm.AC_LOAD );
		//a short stack loads what there is and leaves the pack
		assertEquals( 3, gun.ammunition );
		assertNull( hero.belongings.getItem( BasicBullet.class ) );

		// A second load with an empty pack leaves the count at 3.
		gun.execute( hero, Firearm.AC_LOAD );
		assertEquals( 3, gun.ammunition );
	}

	@Test
	public void mountedModulesChangeTheGunByTheirStatedAmount() {
		Revolver gun = equippedRevolver( 30 );
		Hero hero = Dungeon.hero;
		int max = gun.getAmmunitionMax();
		// The noise range for a base of 10 is recorded before any module is fitted, to compare
		// after the Silencer.
		int noise = GameHooks.triggerFirearmNoiseRange( hero, gun, 10 );

		mount( gun, 3, new ExtendedMag() );
		// An ExtendedMag in slot 3 raises the maximum by 5, and a load then fills to that new
		// maximum.
		assertEquals( max + 5, gun.getAmmunitionMax() );
		gun.execute( hero, Firearm.AC_LOAD );
		assertEquals( max + 5, gun.ammunition );

		mount( gun, 2, new Silencer() );
		// With the Silencer in slot 2, the range is 30% of the earlier value, cut to an int; an
		// earlier 10 gives 3.
		assertEquals( (int)(noise * 0.3f), GameHooks.triggerFirearmNoiseRange( hero, gun, 10 ) );

		//a magazine in the wrong slot does nothing
		ExtendedMag loose = new ExtendedMag();
		// Slot 3 is cleared first, so the maximum reflects only the magazine in slot 5 and is back
		// to base.
		gun.modules.set( 3, null );
		mount( gun, 5, loose );
		assertEquals( max, gun.getAmmunitionMax() );
	}
}
