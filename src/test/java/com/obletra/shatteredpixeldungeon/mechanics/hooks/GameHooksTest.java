package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.traits.SilentEnduranceTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import org.junit.Test;

import static org.junit.Assert.*;

public class GameHooksTest {

	// a trait that is a combat hook changes the damage the hero takes while the hero holds it,
	// and stops once it is removed (the cached hook list follows the change)
	@Test
	public void traitHookAppliesWhileHeld() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		hero.HT = 100;
		hero.HP = 30;
		Rat rat = new Rat();

		assertTrue( Trait.addTrait( hero, new SilentEnduranceTrait() ) );
		hero.damage( 20, rat );      // 70% lost: 35% less
		assertEquals( 17, hero.HP );

		assertTrue( Trait.removeTrait( hero, SilentEnduranceTrait.class ) );
		hero.damage( 10, rat );
		assertEquals( 7, hero.HP );
	}
}
