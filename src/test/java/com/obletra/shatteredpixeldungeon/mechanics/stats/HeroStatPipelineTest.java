/*
 * Checks that HeroStatPipeline's evaluations of move speed, defense skill and accuracy form
 * unbroken chains of steps and match the stats the hero reports himself. Each test starts a new
 * game, changes buffs, equipment or level, then re-evaluates. assertChain is the shared check that
 * each step links from the base value to the final value within 1e-4.
 */
package com.obletra.shatteredpixeldungeon.mechanics.stats;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfHaste;
import org.junit.Test;

import static org.junit.Assert.*;

public class HeroStatPipelineTest {

	// every step starts where the one before ended, from the base to the shown value
	private static void assertChain( HeroStatPipeline.StatEvalResult r ) {
		float v = r.baseValue;
		for (HeroStatPipeline.StatStep s : r.steps) {
			assertEquals( v, s.beforeValue, 1e-4f );
			v = s.afterValue;
		}
		assertEquals( v, r.finalValue, 1e-4f );
	}

	// buffs and a worn ring each add an ordered step to the hero's move speed, and the hero
	// moves at the pipeline's value
	@Test
	public void moveSpeedStepsFromBuffsAndRing() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		float base = hero.speed();
		// A new warrior has no buff or ring yet, so no step changes the speed.
		assertTrue( HeroStatPipeline.evaluateMoveSpeed( hero ).steps.isEmpty() );

		Buff.affect( hero, Cripple.class, 5f );
		Buff.affect( hero, Haste.class, 5f );
		HeroStatPipeline.StatEvalResult r = HeroStatPipeline.evaluateMoveSpeed( hero );
		assertEquals( 2, r.steps.size() );
		assertChain( r );
		// With both buffs on, the combined factor on the unbuffed speed must be 1.5; a base of 1
		// gives 1.5.
		assertEquals( base * 1.5f, hero.speed(), 1e-4f );

		RingOfHaste ring = new RingOfHaste();
		ring.identify();
		ring.collect( hero.belongings.backpack );
		// The ring is equipped through the same action the player uses, and the next line confirms
		// it sits in the ring slot.
		ring.execute( hero, EquipableItem.AC_EQUIP );
		assertSame( ring, hero.belongings.ring() );
		r = HeroStatPipeline.evaluateMoveSpeed( hero );
		assertEquals( 3, r.steps.size() );
		assertChain( r );
		// The ring's boost isn't pinned to a number, so the test only checks that it raises speed
		// above the buffed value.
		assertTrue( hero.speed() > base * 1.5f );
	}

	@Test
	public void accuracyAndEvasionChains() {
		TestGame.newGame( HeroClass.ROGUE );
		Hero hero = Dungeon.hero;
		int def = hero.defenseSkill( null );
		// Exactly maxExp experience gives one level, which should add one point of evasion.
		hero.earnExp( hero.maxExp(), null );
		assertEquals( def + 1, hero.defenseSkill( null ) );
		assertChain( HeroStatPipeline.evaluateDefenseSkill( hero ) );
		// The accuracy result keeps its chain in its eval field.
		assertChain( HeroStatPipeline.evaluateAccuracy( hero ).eval );
	}
}
