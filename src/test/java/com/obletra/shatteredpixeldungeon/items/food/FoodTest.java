/*
 * Checks eating through the hero's Hunger buff: starve drains hunger by a fixed amount, food is
 * then eaten or satisfy is called, and the hunger value that results is compared. The @After hook
 * resets Dungeon.challenges so the no-food setting does not carry into other tests.
 */
package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class FoodTest {

	@After
	public void noChallenges() {
		Dungeon.challenges = 0;
	}

	static Hunger starve( int level ) {
		Hunger hunger = Dungeon.hero.buff( Hunger.class );
		hunger.affectHunger( -level );
		return hunger;
	}

	@Test
	public void aRationStillsHungerAndTakesThreeTurns() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		Hunger hunger = starve( 400 );
		Food ration = new Food();
		ration.quantity( 2 ).collect();
		float before = hero.cooldown();

		ration.execute( hero, Food.AC_EAT );

		// Draining 400 and then eating leaves 100, so a ration takes 300 off.
		assertEquals( 100, hunger.hunger() );
		// Eating adds exactly TIME_TO_EAT to the hero's cooldown, and one ration of the 2 is used.
		assertEquals( before + Food.TIME_TO_EAT, hero.cooldown(), 0.001f );
		assertEquals( 1, ration.quantity() );
		assertFalse( hunger.isHungry() );
	}

	@Test
	public void withoutFoodChallengeFoodCountsAThird() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.challenges = Challenges.NO_FOOD;
		Hunger hunger = starve( 400 );
		new Food().satisfy( Dungeon.hero );
		// Under NO_FOOD the same ration takes only 100 off the 400, a third of the 300 it removes
		// without the challenge.
		assertEquals( 300, hunger.hunger() );
	}
}
