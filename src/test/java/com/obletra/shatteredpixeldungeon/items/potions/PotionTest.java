/*
 * Tests potion colours, identification and drinking effects in a fresh warrior game. KINDS names
 * twelve potion classes, and images() builds one of each to read the colour image it was given.
 * The colour test compares those images before and after Potion.save, initColors and restore. The
 * drink tests check their effects through level blobs, hero buffs and backpack contents. The mind
 * vision test uses InnateTraitsTest.ratAt to place rats and ToolbarTest.useFromBackpack to drink
 * through the backpack.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.traits.InnateTraitsTest;
import com.obletra.shatteredpixeldungeon.ui.ToolbarTest;
import com.watabou.utils.Bundle;

import org.junit.Test;

import java.util.HashSet;

import static org.junit.Assert.*;

public class PotionTest {

	/**
	 * Twelve kinds whose images must all differ; images() walks them in this order, so the before
	 * and after arrays compare slot by slot.
	 */
	static final Class<?>[] KINDS = { PotionOfHealing.class, PotionOfExperience.class, PotionOfToxicGas.class,
			PotionOfParalyticGas.class, PotionOfLiquidFlame.class, PotionOfLevitation.class, PotionOfStrength.class,
			PotionOfMindVision.class, PotionOfFrost.class, PotionOfPurity.class, PotionOfInvisibility.class,
			PotionOfHaste.class };

	static int[] images() throws Exception {
		int[] images = new int[KINDS.length];
		for (int i = 0; i < KINDS.length; i++) {
			// Each class needs an accessible no-argument constructor; any reflection failure comes
			// out as the method's checked Exception and fails the test.
			images[i] = ((Potion) KINDS[i].getDeclaredConstructor().newInstance()).image;
		}
		return images;
	}

	@Test
	public void eachKindHasItsOwnColourKeptWithItsKnowledgeInTheSave() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		int[] before = images();
		HashSet<Integer> distinct = new HashSet<>();
		for (int image : before) distinct.add( image );
		// If any two kinds shared a colour, the set would hold fewer than 12 entries.
		assertEquals( KINDS.length, distinct.size() );

		PotionOfHaste haste = new PotionOfHaste();
		assertFalse( haste.isKnown() );
		// While unidentified, name() differs from trueName(); after identify they match.
		assertNotEquals( haste.trueName(), haste.name() );
		haste.identify();
		assertEquals( haste.trueName(), haste.name() );
		assertTrue( Potion.getKnown().contains( PotionOfHaste.class ) );

		Bundle bundle = new Bundle();
		Potion.save( bundle );
		// initColors wipes the knowledge, so a new haste potion reads unknown, and restore must
		// bring back both that knowledge and the same images captured in before.
		Potion.initColors();
		assertFalse( new PotionOfHaste().isKnown() );
		Potion.restore( bundle );
		assertTrue( new PotionOfHaste().isKnown() );
		assertArrayEquals( before, images() );
	}

	@Test
	public void aGasPotionDrunkShattersOnTheDrinker() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		PotionOfToxicGas gas = new PotionOfToxicGas();
		gas.collect();
		gas.execute( hero, Potion.AC_DRINK );

		// A drunk gas potion releases ToxicGas at the drinker's own cell, so the blob exists with
		// a positive amount at hero.pos, the kind becomes known and the bottle leaves the
		// backpack.
		Blob toxic = Dungeon.level.blobs.get( ToxicGas.class );
		assertNotNull( toxic );
		assertTrue( toxic.cur[hero.pos] > 0 );
		assertTrue( new PotionOfToxicGas().isKnown() );
		assertFalse( hero.belongings.backpack.contains( gas ) );
	}

	@Test
	public void healingCuresAndHealsOverTime() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		// Poison set to 10 is applied first so the cure can be seen; a Healing buff, rather than
		// full HP at once, shows that the healing runs over time.
		Buff.affect( hero, Poison.class ).set( 10 );
		PotionOfHealing healing = new PotionOfHealing();
		healing.quantity( 2 ).collect();

		healing.execute( hero, Potion.AC_DRINK );

		assertNull( hero.buff( Poison.class ) );
		assertNotNull( hero.buff( Healing.class ) );
		// Drinking takes exactly one from the stack of 2.
		assertEquals( 1, healing.quantity() );
		assertTrue( healing.isKnown() );
	}

	// Two rats side by side out of the hero's sight: a potion of mind vision drunk from the
	// backpack makes him sense both
	@Test
	public void mindVisionSensesMobsOutOfSight() {
		TestGame.newGame( HeroClass.WARRIOR );
		int c = 0;
		// Scans cells upward from 0 and stops at the first pair c, c+1 that are both passable,
		// outside the hero's view and free of any character.
		while (Dungeon.level.heroFOV[c] || Dungeon.level.heroFOV[c + 1] || !Dungeon.level.passable[c]
				|| !Dungeon.level.passable[c + 1] || Actor.findChar( c ) != null || Actor.findChar( c + 1 ) != null) c++;
		Rat a = InnateTraitsTest.ratAt( c ), b = InnateTraitsTest.ratAt( c + 1 );
		PotionOfMindVision potion = new PotionOfMindVision();
		potion.collect();

		// The potion is drunk through the backpack UI rather than by execute, and afterwards both
		// rats must be in mindVisionEnemies.
		ToolbarTest.useFromBackpack( potion, Potion.AC_DRINK );
		assertTrue( Dungeon.hero.mindVisionEnemies.contains( a ) );
		assertTrue( Dungeon.hero.mindVisionEnemies.contains( b ) );
	}
}
