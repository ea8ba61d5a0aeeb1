/*
 * Tests that two rubies stack in the pack and that only one of them can be set into a melee
 * weapon, and that a dust crystal is used up for shielding and levitation. Each test starts a
 * fresh warrior game, and the gem test works on the hero's starting weapon. The choose helper acts
 * for the player: after a USE opens a bag window, it passes the item to that window's selector.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.materials.gems.Ruby;
import com.obletra.shatteredpixeldungeon.items.remains.DustCrystal;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import org.junit.Test;

import static org.junit.Assert.*;

public class MaterialAndRemainsTest {

	/**
	 * Finds the first WndBag among the scene's members, hands the item to its selector as if the
	 * player picked it, then hides that window; the test fails if no bag window is open.
	 */
	static void choose( com.obletra.shatteredpixeldungeon.items.Item item ) {
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (g instanceof WndBag) {
				((WndBag) g).selector().onSelect( item );
				((WndBag) g).hide();
				return;
			}
		}
		throw new AssertionError( "no bag window" );
	}

	@Test
	public void gemsStackAndOneIsSetIntoAMeleeWeapon() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		MeleeWeapon weapon = (MeleeWeapon) hero.belongings.weapon;
		new Ruby().collect();
		new Ruby().collect();
		Ruby gems = hero.belongings.getItem( Ruby.class );
		assertEquals( 2, gems.quantity() );

		gems.execute( hero, "USE" );
		choose( weapon );
		// One of the two rubies is spent on the weapon, taking the stack from 2 to 1.
		assertEquals( 1, hero.belongings.getItem( Ruby.class ).quantity() );

		// a weapon holds one gem: the second stays in the pack
		TestGame.step( 4 );
		hero.belongings.getItem( Ruby.class ).execute( hero, "USE" );
		choose( weapon );
		// The quantity stays at 1 rather than dropping to 0.
		assertEquals( 1, hero.belongings.getItem( Ruby.class ).quantity() );
	}

	@Test
	public void dustCrystalIsSpentForAShieldAndLevitation() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		DustCrystal crystal = new DustCrystal();
		crystal.collect();
		crystal.execute( hero, "USE" );
		// A single use gives at least 4 shielding and a Levitation buff, and getItem returning
		// null shows the one crystal was consumed.
		assertTrue( hero.shielding() >= 4 );
		assertNotNull( hero.buff( Levitation.class ) );
		assertNull( hero.belongings.getItem( DustCrystal.class ) );
	}
}
