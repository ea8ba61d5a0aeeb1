/*
 * Tests the bone-eater cucumber as a weapon coating and as food. Coating a held weapon through the
 * bag selector gives it 30 uses, and every hit on a rat adds a corrosion layer and spends one use.
 * Coating darts splits off three of them with 10 uses, and eating the cucumber feeds the hero but
 * poisons him. openBag finds the live bag window and is used by other test classes as well.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.BoneEaterCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.darts.Dart;
import com.obletra.shatteredpixeldungeon.plants.Sorrowmoss;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import org.junit.Test;

import static org.junit.Assert.*;

public class BoneEaterCucumberTest {

	/**
	 * Looks only at top-level scene members for an existing WndBag, so callers can reach the
	 * selector of the bag window an item action opened.
	 */
	public static WndBag openBag() {
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (g instanceof WndBag && g.exists) return (WndBag) g;
		}
		throw new AssertionError( "no bag window" );
	}

	@Test
	public void coatingTheHeldWeaponCorrodesWithEveryHit() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Weapon weapon = (Weapon) hero.belongings.weapon();
		//the cucumber is the berry of the sorrowmoss seed
		BoneEaterCucumber cucumber = (BoneEaterCucumber) DungeonBerry.forSeed( new Sorrowmoss.Seed() );
		cucumber.collect();

		cucumber.execute( hero, "COAT" );
		// One frame lets the bag window open before it is looked up.
		TestGame.step( 1 );
		WndBag bag = openBag();
		assertTrue( bag.selector().itemSelectable( weapon ) );
		bag.selector().onSelect( weapon );

		assertTrue( weapon.coating instanceof BoneEaterCoating );
		// A held weapon gets 30 coating uses, and the cucumber is used up.
		assertEquals( 30, weapon.coating.uses );
		assertFalse( hero.belongings.backpack.contains( cucumber ) );

		Mob rat = null;
		for (int d : PathFinder.NEIGHBOURS8) {
			if (Dungeon.level.passable[hero.pos + d] && Actor.findChar( hero.pos + d ) == null) {
				rat = new Rat();
				rat.HP = rat.HT = 500;
				rat.pos = hero.pos + d;
				rat.state = rat.SLEEPING;
				// Sleeping and paralysed with 500 HP, the rat stays put and survives both hits.
				rat.paralysed = 1;
				GameScene.add( rat );
				break;
			}
		}
		// Seed 3 fixes the attack rolls so both taps land as hits.
		Random.pushGenerator( 3 );
		try {
			// Two attack taps, each one sent only once the hero is ready.
			for (int i = 0; i < 2; i++) {
				for (int f = 0; f < 200 && !hero.ready; f++) TestGame.step( 1 );
				GameScene.cellSelector.select( rat.pos );
				TestGame.step( 1 );
			}
			for (int f = 0; f < 200 && !hero.ready; f++) TestGame.step( 1 );
		} finally {
			Random.popGenerator();
		}
		Corrosion corrosion = rat.buff( Corrosion.class );
		assertNotNull( corrosion );
		// Two hits give 2 corrosion layers and spend 2 of the 30 uses, leaving 28.
		assertEquals( 2, corrosion.layers );
		assertEquals( 28, weapon.coating.uses );
	}

	@Test
	public void aCoatingSplitsOffThreeDartsOfABiggerStack() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Dart darts = new Dart();
		darts.quantity( 5 ).collect();
		BoneEaterCucumber cucumber = new BoneEaterCucumber();
		cucumber.collect();

		// applyToWeapon returns the coated part: 3 of the 5 darts split off with 10 uses, while
		// the other 2 stay in the backpack uncoated.
		Weapon coated = cucumber.applyToWeapon( hero, darts );

		assertEquals( 3, coated.quantity() );
		assertEquals( 10, coated.coating.uses );
		assertEquals( 2, darts.quantity() );
		assertNull( darts.coating );
		assertTrue( hero.belongings.backpack.contains( coated ) );
		assertFalse( hero.belongings.backpack.contains( cucumber ) );
	}

	@Test
	public void eatingItSatisfiesHungerAndPoisons() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Hunger hunger = hero.buff( Hunger.class );
		// After draining 400, eating leaves 300, so the cucumber takes 100 off and also adds
		// Poison.
		hunger.affectHunger( -400 );
		BoneEaterCucumber cucumber = new BoneEaterCucumber();
		cucumber.collect();

		cucumber.execute( hero, Food.AC_EAT );

		assertEquals( 300, hunger.hunger() );
		assertNotNull( hero.buff( Poison.class ) );
		assertFalse( hero.belongings.backpack.contains( cucumber ) );
	}
}
