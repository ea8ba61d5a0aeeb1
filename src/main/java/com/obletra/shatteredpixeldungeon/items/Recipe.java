/*
 * Alchemy code tests a set of ingredients against a recipe, prices it, previews the product and
 * then brews it. SimpleRecipe fills all four in from parallel arrays of input classes and counts.
 * findRecipes runs one ingredient list against every recipe in the static list, so several recipes
 * can match the same ingredients.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotion;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionOfStrength;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.ExplosiveBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.FelBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.GooBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.HighViscousBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.NightBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.ViscousBullet;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * An alchemy recipe: which ingredients it takes, the energy it costs, and what it makes.
 */
public abstract class Recipe {

	public abstract boolean testIngredients( ArrayList<Item> ingredients );

	public abstract int cost( ArrayList<Item> ingredients );

	//uses up the ingredients and returns the product
	public abstract Item brew( ArrayList<Item> ingredients );

	//what the ingredients would make, without using them
	public abstract Item sampleOutput( ArrayList<Item> ingredients );

	/**
	 * A recipe of fixed inputs: inQuantity[i] of inputs[i] each, no other ingredient, for cost
	 * energy, making outQuantity of output.
	 */
	public static abstract class SimpleRecipe extends Recipe {

		protected Class<? extends Item>[] inputs;
		protected int[] inQuantity;

		protected int cost;

		protected Class<? extends Item> output;
		protected int outQuantity;

		@Override
		public boolean testIngredients( ArrayList<Item> ingredients ) {

			// The clone keeps the recipe's own counts untouched across tests.
			int[] needed = inQuantity.clone();

			for (Item ingredient : ingredients) {
				// One unidentified ingredient fails the whole test.
				if (!ingredient.isIdentified()) return false;
				boolean used = false;
				for (int i = 0; i < inputs.length; i++) {
					// Only an exact class match counts, so a subclass of an input does not.
					if (ingredient.getClass() == inputs[i]) {
						needed[i] -= ingredient.quantity();
						used = true;
						break;
					}
				}
				// An ingredient that fits no input rejects the set.
				if (!used) return false;
			}

			// Surplus is allowed: needing 2 and offering 3 leaves -1, which passes; only a
			// positive count means something is short.
			for (int i : needed) {
				if (i > 0) {
					return false;
				}
			}

			return true;
		}

		@Override
		public final int cost( ArrayList<Item> ingredients ) {
			return cost;
		}

		@Override
		public final Item brew( ArrayList<Item> ingredients ) {
			// The test runs again so brew never uses up a partial set.
			if (!testIngredients( ingredients )) return null;

			int[] needed = inQuantity.clone();

			for (Item ingredient : ingredients) {
				for (int i = 0; i < inputs.length; i++) {
					// Only what is still needed is taken from each stack: needing 3 from stacks of
					// 2 and 2, the first drops to 0 and the second to 1.
					if (ingredient.getClass() == inputs[i] && needed[i] > 0) {
						if (needed[i] <= ingredient.quantity()) {
							ingredient.quantity( ingredient.quantity() - needed[i] );
							needed[i] = 0;
						} else {
							needed[i] -= ingredient.quantity();
							ingredient.quantity( 0 );
						}
					}
				}
			}

			// The product does not depend on the ingredients, so null is passed.
			return sampleOutput( null );
		}

		@Override
		public final Item sampleOutput( ArrayList<Item> ingredients ) {
			Item result = Reflection.newInstance( output );
			// A failed reflective construction gives null, and brew then returns null after the
			// ingredients are used.
			if (result == null) return null;
			result.quantity( outQuantity );
			return result;
		}
	}

	//every recipe the alchemy pot knows
	private static Recipe[] recipes = new Recipe[]{
			new NightBullet.Recipe(),
			new GooBullet.Recipe(),
			new ViscousBullet.Recipe(),
			new HighViscousBullet.Recipe(),
			new ExplosiveBullet.Recipe(),
			new FelBullet.Recipe(),
			new EnhancedPotionOfStrength.Recipe(),
			new EnhancedPotion.PotionToEnhanced()
	};

	//the recipes the ingredients satisfy
	public static ArrayList<Recipe> findRecipes( ArrayList<Item> ingredients ) {
		ArrayList<Recipe> result = new ArrayList<>();
		// Results keep the order of the recipes array.
		for (Recipe recipe : recipes) {
			if (recipe.testIngredients( ingredients )) {
				result.add( recipe );
			}
		}
		return result;
	}
}
