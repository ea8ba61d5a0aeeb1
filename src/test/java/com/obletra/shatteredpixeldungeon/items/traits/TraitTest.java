/*
 * Tests traits. The echo trait makes every seventh wand cast cost one charge, and the pick window
 * offers the rogue three traits he does not own. The zap helper waits for the hero to be ready and
 * zaps at a cell through the cell selector. It then steps until the charge count changes, with
 * each wait capped at 60 steps.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfRepulsion;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import com.obletra.shatteredpixeldungeon.windows.WndChooseTrait;
import com.watabou.utils.Random;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

public class TraitTest {

	// walks the hero to the start of a free straight line and returns the cell 5 steps along it
	static int farCell() {
		return Dungeon.hero.pos + 5 * StartPathTest.walkToFreeLine( 5 );
	}

	/**
	 * Both waits stop after 60 steps, so a hero who never becomes ready or a zap that never spends
	 * a charge ends the loop instead of hanging.
	 */
	static void zap( Wand wand, int cell ) {
		for (int i = 0; i < 60 && !Dungeon.hero.ready; i++) TestGame.step( 1 );
		int before = wand.curCharges;
		wand.execute( Dungeon.hero, Wand.AC_ZAP );
		GameScene.cellSelector.select( cell );
		for (int i = 0; i < 60 && wand.curCharges == before; i++) TestGame.step( 1 );
	}

	@Test
	public void echoMakesTheSeventhCastCostOneCharge() {
		TestGame.newGame( HeroClass.MAGE );
		Hero hero = Dungeon.hero;
		// addTrait returns true the first time and false for a second EchoTrait.
		assertTrue( Trait.addTrait( hero, new EchoTrait() ) );
		assertFalse( Trait.addTrait( hero, new EchoTrait() ) );
		WandOfRepulsion wand = new WandOfRepulsion();
		wand.collect();
		int cell = farCell();
		// Six casts starting from 3 charges each end at 0, so each one costs all 3; the seventh
		// leaves 2 and so costs only 1, and the eighth costs all 3 again.
		for (int i = 0; i < 6; i++) {
			wand.curCharges = 3;
			zap( wand, cell );
			assertEquals( 0, wand.curCharges );
		}
		wand.curCharges = 3;
		zap( wand, cell );
		assertEquals( 2, wand.curCharges );
		// after the echo the count starts again
		wand.curCharges = 3;
		zap( wand, cell );
		assertEquals( 0, wand.curCharges );
	}

	@Test
	public void aPendingPickOffersThreeUnownedTraits() {
		TestGame.newGame( HeroClass.ROGUE );
		Hero hero = Dungeon.hero;
		assertTrue( Trait.hasTrait( hero, KeenSearchTrait.class ) );
		// With one pick pending, each seed from 1 to 20 clears the offer and rebuilds it by
		// opening WndChooseTrait under that seed, so every round is repeatable.
		hero.belongings.pendingTraitPicks = 1;
		for (int seed = 1; seed <= 20; seed++) {
			hero.belongings.traitOffer.clear();
			Random.pushGenerator( seed );
			GameScene.show( new WndChooseTrait( hero ) );
			Random.popGenerator();
			ArrayList<String> offer = hero.belongings.traitOffer;
			assertEquals( 3, offer.size() );
			ArrayList<Class<? extends Trait>> classes = TraitPool.classes( offer );
			// An offer has 3 entries and @tag_select yields no class, so only 2 classes come back
			// when it is present; none may be KeenSearchTrait, which the rogue starts with, or
			// FogStalkerTrait, and none may repeat.
			assertEquals( offer.contains( "@tag_select" ) ? 2 : 3, classes.size() );
			assertFalse( classes.contains( KeenSearchTrait.class ) );
			assertFalse( classes.contains( FogStalkerTrait.class ) );
			assertEquals( classes.size(), new java.util.HashSet<>( classes ).size() );
		}
	}
}
