package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfRepulsion;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndChooseTrait;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

public class TraitTest {

	// puts the hero at the start of a free straight line and returns the cell 5 steps along it
	static int farCell() {
		Hero hero = Dungeon.hero;
		for (int p = 0; p < Dungeon.level.length(); p++) {
			if (!Dungeon.level.passable[p] || (Actor.findChar( p ) != null && p != hero.pos)) continue;
			for (int d : PathFinder.NEIGHBOURS4) {
				boolean ok = true;
				for (int k = 1; k <= 5 && ok; k++) {
					int c = p + d * k;
					ok = c >= 0 && c < Dungeon.level.length() && Dungeon.level.passable[c] && Actor.findChar( c ) == null;
				}
				if (ok) {
					hero.pos = p;
					hero.sprite.place( p );
					Dungeon.observe();
					return p + 5 * d;
				}
			}
		}
		throw new AssertionError( "no free line" );
	}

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
		assertTrue( Trait.addTrait( hero, new EchoTrait() ) );
		assertFalse( Trait.addTrait( hero, new EchoTrait() ) );
		WandOfRepulsion wand = new WandOfRepulsion();
		wand.collect();
		int cell = farCell();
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
		hero.belongings.pendingTraitPicks = 1;
		for (int seed = 1; seed <= 20; seed++) {
			hero.belongings.traitOffer.clear();
			Random.pushGenerator( seed );
			GameScene.show( new WndChooseTrait( hero ) );
			Random.popGenerator();
			ArrayList<String> offer = hero.belongings.traitOffer;
			assertEquals( 3, offer.size() );
			ArrayList<Class<? extends Trait>> classes = TraitPool.classes( offer );
			assertEquals( offer.contains( "@tag_select" ) ? 2 : 3, classes.size() );
			assertFalse( classes.contains( KeenSearchTrait.class ) );
			assertFalse( classes.contains( FogStalkerTrait.class ) );
			assertEquals( classes.size(), new java.util.HashSet<>( classes ).size() );
		}
	}
}
