/*
 * Tests enhanced potions and how they are tied to their regular kinds. They share an unknown
 * appearance and identification, and each has its own drink and throw effects and an alchemy
 * recipe. Every test starts a fresh warrior game and uses items through execute; a throw is aimed
 * by passing a cell to GameScene.cellSelector. The recipe test first checks that PotionToEnhanced
 * refuses the pot, then adds JungleRecipeTrait so Recipe.findRecipes offers the recipe. It ends by
 * brewing from the same ingredient stacks.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Recipe;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHaste;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfInvisibility;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLiquidFlame;
import com.obletra.shatteredpixeldungeon.items.traits.JungleRecipeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.PathFinder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

public class EnhancedPotionTest {

	@Test
	public void drinkingEnhancedInvisibilityShadowWalksAndIdentifiesBothKinds() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		EnhancedPotionOfInvisibility enhanced = new EnhancedPotionOfInvisibility();
		PotionOfInvisibility regular = new PotionOfInvisibility();
		enhanced.collect();

		//unknown, it looks like its regular counterpart of this run
		assertFalse( enhanced.isKnown() );
		assertEquals( regular.name(), enhanced.name() );
		// The enhanced image is 64 plus the regular image's offset from POTION_CRIMSON: a regular
		// potion at POTION_CRIMSON + 3 gives an enhanced image of 67.
		assertEquals( regular.image - ItemSpriteSheet.POTION_CRIMSON + 64, enhanced.image );

		enhanced.execute( hero, Potion.AC_DRINK );

		ShadowWalk walk = hero.buff( ShadowWalk.class );
		assertNotNull( walk );
		// ShadowWalk's cooldown must be about 28, within 1 either way.
		assertEquals( 28f, walk.cooldown(), 1f );
		assertFalse( hero.belongings.backpack.contains( enhanced ) );
		// One drink identifies both the regular kind and the enhanced one.
		assertTrue( regular.isKnown() );
		assertTrue( enhanced.isKnown() );
		//the price follows the regular potion's: (40 + 40) a bottle
		assertEquals( 80, enhanced.value() );
	}

	@Test
	public void identifyingTheRegularKindMakesTheEnhancedKnown() {
		TestGame.newGame( HeroClass.WARRIOR );
		EnhancedPotionOfHaste enhanced = new EnhancedPotionOfHaste();
		// Identifying only the regular kind is enough to make the enhanced one known, yet the two
		// keep different names.
		new PotionOfHaste().identify();
		assertTrue( enhanced.isKnown() );
		assertNotEquals( new PotionOfHaste().name(), enhanced.name() );

		enhanced.collect();
		enhanced.execute( Dungeon.hero, Potion.AC_DRINK );
		// Drinking enhanced haste gives the hero Adrenaline.
		assertNotNull( Dungeon.hero.buff( Adrenaline.class ) );
	}

	@Test
	public void enhancedLiquidFlameBurnsWhereItShattersAndLiquidFlameWarmsTheDrinker() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		int cell = -1;
		// Looks for a direction whose next cell and the cell two steps out are both passable, so
		// the throw has a clear first step and a target two cells away; cell stays -1 if no
		// direction qualifies.
		for (int d : PathFinder.NEIGHBOURS8) {
			int c = hero.pos + 2 * d;
			if (Dungeon.level.passable[hero.pos + d] && Dungeon.level.passable[c]) {
				cell = c;
				break;
			}
		}
		EnhancedPotionOfLiquidFlame enhanced = new EnhancedPotionOfLiquidFlame();
		enhanced.collect();
		// Throwing opens the cell selector, select sends the potion to the chosen cell, and 40
		// steps let the throw and shatter play out before Fire is checked there.
		enhanced.execute( hero, Item.AC_THROW );
		GameScene.cellSelector.select( cell );
		TestGame.step( 40 );
		Blob fire = Dungeon.level.blobs.get( Fire.class );
		assertNotNull( fire );
		assertTrue( fire.cur[cell] > 0 );
		assertFalse( hero.belongings.backpack.contains( enhanced ) );

		Temperature t = Temperature.get( hero );
		// Lowering exposure by 50 makes the hero cold or freezing, and drinking regular liquid
		// flame afterwards must lift him out of it.
		t.modifyExposure( -50f );
		assertTrue( t.isColdOrFreezing() );

		PotionOfLiquidFlame flame = new PotionOfLiquidFlame();
		flame.collect();
		flame.execute( hero, Potion.AC_DRINK );
		assertFalse( t.isColdOrFreezing() );
	}

	@Test
	public void thePotionAndTwoOfItsSeedsBrewTheEnhancedOneOnceTheRecipeIsKnown() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		PotionOfHealing healing = new PotionOfHealing();
		healing.quantity( 2 );
		Sungrass.Seed seeds = new Sungrass.Seed();
		seeds.quantity( 3 );
		// The pot holds a stack of 2 healing potions and 3 sungrass seeds; without
		// JungleRecipeTrait the recipe refuses it.
		ArrayList<Item> pot = new ArrayList<>( Arrays.asList( healing, seeds ) );

		EnhancedPotion.PotionToEnhanced recipe = new EnhancedPotion.PotionToEnhanced();
		assertFalse( recipe.testIngredients( pot ) );

		Trait.addTrait( hero, new JungleRecipeTrait() );
		boolean found = false;
		for (Recipe r : Recipe.findRecipes( pot )) {
			// findRecipes may return several recipes; the test only needs one of them to be a
			// PotionToEnhanced.
			found |= r instanceof EnhancedPotion.PotionToEnhanced;
		}
		assertTrue( found );

		//any other ingredient spoils it
		ArrayList<Item> spoiled = new ArrayList<>( pot );
		// An extra icecap seed makes testIngredients false, and so does cutting the seed stack to
		// 1; the stack is set back to 3 before brewing.
		spoiled.add( new Icecap.Seed() );
		assertFalse( recipe.testIngredients( spoiled ) );
		//one seed is not enough
		seeds.quantity( 1 );
		assertFalse( recipe.testIngredients( pot ) );
		seeds.quantity( 3 );

		// Brewing takes one potion and two seeds from the stacks, 2 to 1 and 3 to 1.
		Item brewed = recipe.brew( pot );
		assertTrue( brewed instanceof EnhancedPotionOfHealing );
		assertEquals( 1, healing.quantity() );
		assertEquals( 1, seeds.quantity() );
	}
}
