/*
 * Checks random item generation in a freshly started warrior game. The weapon tests draw many
 * times per floor set and gather the tiers or classes into sets, then check what each set holds
 * and what it lacks. Both push a fixed-seed generator first and pop it in a finally block, so
 * other tests get the normal random state back. The artifact test needs no seed: it keeps drawing
 * until the generator stops handing out artifacts, and that outcome does not depend on which
 * artifact comes first.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.food.Berry;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.CrystalSentryStaff;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.Gemini;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.HuntingCrossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ActiveLaser;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.CrystalBow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.DeadBranch;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.TetheredAxe;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.ThreadSpool;
import com.watabou.utils.Random;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;

/** Random item draws: weapon tiers follow the floor set, artifacts are given once per run. */
public class GeneratorTest {

	@Test
	public void weaponDrawsKeepToTheTiersOfTheFloorSet() {
		TestGame.newGame( HeroClass.WARRIOR );
		// Seed 1234 makes the 200 draws repeatable, so the checks that tier 1 and tier 5 do turn
		// up do not rest on luck.
		Random.pushGenerator( 1234 );
		try {
			HashSet<Integer> early = new HashSet<>(), late = new HashSet<>();
			for (int i = 0; i < 200; i++) {
				// Floor set 0 is the first floors and 4 the last, matching the comment below; only
				// the tier field of each weapon is kept.
				early.add( Generator.randomWeapon( 0 ).tier );
				MeleeWeapon w = Generator.randomWeapon( 4 );
				late.add( w.tier );
			}
			//the first floors never give tier 4-5, the last never tier 1
			assertFalse( early.contains( 4 ) || early.contains( 5 ) );
			assertTrue( early.contains( 1 ) );
			assertFalse( late.contains( 1 ) );
			assertTrue( late.contains( 5 ) );
		} finally {
			Random.popGenerator();
		}
	}

	@Test
	public void kindsNothingElseGivesAreDrawnInTheirTierWandAndFoodPools() {
		TestGame.newGame( HeroClass.WARRIOR );
		// Seed 99 makes the 2000 passes repeatable, so every class listed below is drawn on each
		// run.
		Random.pushGenerator( 99 );
		try {
			HashSet<Class<?>> drawn = new HashSet<>();
			for (int i = 0; i < 2000; i++) {
				//floor set 0 rolls tiers 1-3 only: a kind in the wrong tier group would show here
				assertTrue( Generator.randomWeapon( 0 ).tier <= 3 );
				// Each pass draws one weapon from floor set 4, one wand and one food, and keeps
				// only their classes.
				drawn.add( Generator.randomWeapon( 4 ).getClass() );
				drawn.add( Generator.random( Generator.Category.WAND ).getClass() );
				drawn.add( Generator.random( Generator.Category.FOOD ).getClass() );
			}
			// containsAll needs each named class drawn at least once; any other classes in the set
			// are ignored.
			assertTrue( drawn.containsAll( Arrays.asList( HuntingCrossbow.class, CrystalBow.class, DeadBranch.class,
					TetheredAxe.class, Gemini.class, ThreadSpool.class, ActiveLaser.class, CrystalSentryStaff.class, Berry.class ) ) );
		} finally {
			Random.popGenerator();
		}
	}

	@Test
	public void artifactsAreGivenOncePerRunThenRingsTakeTheirPlace() {
		TestGame.newGame( HeroClass.WARRIOR );
		HashSet<Class<?>> seen = new HashSet<>();
		Item item;
		// The loop ends on the first draw that is not an Artifact, and that item stays in item for
		// the ring check after the loop.
		while ((item = Generator.random( Generator.Category.ARTIFACT )) instanceof Artifact) {
			// HashSet.add returns false for a class already in the set, so a repeated artifact
			// fails here.
			assertTrue( seen.add( item.getClass() ) );
			assertTrue( seen.size() <= Generator.Category.ARTIFACT.classes.length );
		}
		// Reaching the full pool size, with no repeats allowed above, means every artifact class
		// was handed out exactly once.
		assertEquals( Generator.Category.ARTIFACT.classes.length, seen.size() );
		assertTrue( item instanceof com.obletra.shatteredpixeldungeon.items.rings.Ring );
	}
}
