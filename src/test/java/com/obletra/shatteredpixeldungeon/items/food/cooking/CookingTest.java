/*
 * Tests cooking at two levels. The first test uses the cauldron tile on the starting level: it
 * moves the hero next to it, taps it to open WndCauldron, then presses the recipe button and the
 * cook button to turn backpack items into a dish. The other tests call CookingRecipes directly
 * with lists built by pot. They check which dish a set of items makes, the quality codes, and that
 * recipe matching ignores the order of ingredients. find walks the scene's UI tree to reach
 * buttons by class and label, so the test clicks them the same way a player would.
 */
package com.obletra.shatteredpixeldungeon.items.food.cooking;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.food.Berry;
import com.obletra.shatteredpixeldungeon.items.food.ChargrilledMeat;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.food.FrozenCarpaccio;
import com.obletra.shatteredpixeldungeon.items.food.MeatPie;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.food.SmallRation;
import com.obletra.shatteredpixeldungeon.items.food.StewedMeat;
import com.obletra.shatteredpixeldungeon.items.food.SupplyRation;
import com.obletra.shatteredpixeldungeon.items.food.newfood.PrisonMeal;
import com.obletra.shatteredpixeldungeon.items.food.newfood.RatTailCrisp;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.CauldronTile;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.windows.WndCauldron;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.utils.PathFinder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.click;
import static org.junit.Assert.*;

public class CookingTest {

	/**
	 * Copies the items into a new ArrayList so each evaluation gets its own modifiable list.
	 */
	static List<Item> pot( Item... items ) {
		return new ArrayList<>( Arrays.asList( items ) );
	}

	/**
	 * Depth-first search over membersSnapshot, returning the first existing gizmo of the class
	 * whose label starts with text; filtering by text casts to RedButton, so a non-null text is
	 * only passed with RedButton.
	 */
	static Gizmo find( Group group, Class<?> cls, String text ) {
		for (Gizmo g : group.membersSnapshot()) {
			if (cls.isInstance( g ) && g.exists
					&& (text == null || ((RedButton) g).text().startsWith( text ))) return g;
			if (g instanceof Group) {
				Gizmo found = find( (Group) g, cls, text );
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void theLibraryCauldronCooksARecipeFromTheBackpack() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		int cauldron = -1;
		// Takes the cell of the last CauldronTile in customTiles; the starting level is expected
		// to hold one.
		for (CustomTilemap t : Dungeon.level.customTiles) {
			if (t instanceof CauldronTile) cauldron = ((CauldronTile) t).cell;
		}
		new MysteryMeat().collect();
		new Icecap.Seed().collect();

		// Teleports the hero onto the first free passable cell next to the cauldron, so the tap
		// below counts as adjacent.
		for (int d : PathFinder.NEIGHBOURS8) {
			if (Dungeon.level.passable[cauldron + d] && Actor.findChar( cauldron + d ) == null) {
				ScrollOfTeleportation.appear( Dungeon.hero, cauldron + d );
				break;
			}
		}
		TestGame.step( 5 );

		//a tap on the cauldron next to the hero opens it
		GameScene.cellSelector.select( cauldron );
		TestGame.step( 2 );
		// Two frames after the tap, the cauldron window must be somewhere in the scene tree.
		WndCauldron wnd = (WndCauldron) find( Game.scene(), WndCauldron.class, null );
		assertNotNull( wnd );

		CookingRecipes.RecipeEntry carpaccio = null;
		for (CookingRecipes.RecipeEntry r : CookingRecipes.KNOWN_RECIPES) {
			if (r.key.equals( "carpaccio" )) carpaccio = r;
		}
		// Choosing the carpaccio recipe pulls its ingredients from the backpack into the pot,
		// which is why the meat is already gone before cooking.
		click( (Button) find( wnd, RedButton.class, carpaccio.name() ) );
		assertNull( Dungeon.hero.belongings.getItem( MysteryMeat.class ) );
		// The cook button is found by its localized label.
		click( (Button) find( wnd, RedButton.class, Messages.get( WndCauldron.class, "cook" ) ) );

		assertNotNull( Dungeon.hero.belongings.getItem( FrozenCarpaccio.class ) );
		// Cooking consumes the Icecap seed and leaves the dish in the backpack.
		assertNull( Dungeon.hero.belongings.getItem( Icecap.Seed.class ) );
	}

	@Test
	public void potRulesNameTheDishByPriorityAndSize() {
		// An empty list and null both make no dish; null reports the quality code "empty".
		assertNull( CookingRecipes.evaluatePot( pot() ).product );
		assertEquals( "empty", CookingRecipes.evaluatePot( null ).qualityCode );

		//meat and a firebloom seed alone make a skewer; a third item makes it chargrilled meat
		assertTrue( CookingRecipes.evaluatePot( pot( new MysteryMeat(), new Firebloom.Seed() ) ).product instanceof RatTailCrisp );
		assertTrue( CookingRecipes.evaluatePot( pot( new MysteryMeat(), new Firebloom.Seed(), new Gold() ) ).product instanceof ChargrilledMeat );
		assertTrue( CookingRecipes.evaluatePot( pot( new MysteryMeat(), new Icecap.Seed() ) ).product instanceof FrozenCarpaccio );
		//meat with anything else stews; meat alone is a camp meal
		assertTrue( CookingRecipes.evaluatePot( pot( new MysteryMeat(), new Gold() ) ).product instanceof StewedMeat );
		assertTrue( CookingRecipes.evaluatePot( pot( new MysteryMeat() ) ).product instanceof PrisonMeal );
		//three or more with food are a deluxe stew, no food at all is slag
		CookingRecipes.CookingResult stew = CookingRecipes.evaluatePot( pot( new Food(), new Gold(), new Gold() ) );
		assertTrue( stew.product instanceof SupplyRation );
		assertFalse( stew.isSpecialRecipe );
		CookingRecipes.CookingResult slag = CookingRecipes.evaluatePot( pot( new Gold() ) );
		assertTrue( slag.product instanceof SmallRation );
		assertEquals( "slag", slag.qualityCode );
	}

	@Test
	public void meatPieNeedsMeatStapleAndFruitInAnyOrder() {
		assertTrue( CookingRecipes.evaluatePot( pot( new MysteryMeat(), new Food(), new Berry() ) ).product instanceof MeatPie );
		assertTrue( CookingRecipes.evaluatePot( pot( new MysteryMeat(), new Berry(), new Food() ) ).product instanceof MeatPie );
		// Index 1 of KNOWN_RECIPES is expected to be the meat pie.
		CookingRecipes.RecipeEntry pie = CookingRecipes.KNOWN_RECIPES.get( 1 );
		assertEquals( "meat_pie", pie.key );
		// The order of items in the pot does not matter: all 3 ingredients are matched.
		assertEquals( 3, CookingRecipes.findIngredientsForRecipe( pie, pot( new Berry(), new Food(), new MysteryMeat() ) ).size() );
		// Without the fruit the match is null rather than a partial list.
		assertNull( CookingRecipes.findIngredientsForRecipe( pie, pot( new Food(), new MysteryMeat() ) ) );
	}
}
