package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.food.cooking.CookingRecipes;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;
import java.util.List;

/**
 * The cauldron: a pot of POT_SIZE slots filled with ingredients from the backpack (one at a time;
 * a tap on a full slot takes it back). Under the pot stands what the pot would make now. A known
 * recipe can fill the pot from the backpack at once. Cooking turns the pot into the dish, which
 * goes into the backpack (or onto the floor). Closing the window gives the ingredients back.
 */
public class WndCauldron extends Window {

	private static final int POT_SIZE	= 4;
	private static final int SLOT		= 20;
	private static final int GAP		= 2;
	private static final int BTN_HEIGHT	= 16;

	private final int width;

	private final ArrayList<Item> pot = new ArrayList<>();

	private Group content;

	public WndCauldron() {
		super();

		width = CraftUI.winWidth( PixelScene.landscape() ? 160 : 120 );

		rebuild();
	}

	private void rebuild() {
		if (content != null) {
			content.destroy();
			remove( content );
		}
		content = new Group();
		add( content );

		float y = CraftUI.header( content, 1, Messages.get( this, "title" ) );

		// the pot
		float left = (width - (POT_SIZE * (SLOT + GAP) - GAP)) / 2f;
		for (int i = 0; i < POT_SIZE; i++) {
			final int index = i;
			Item item = i < pot.size() ? pot.get( i ) : null;
			CraftUI.Slot slot = new CraftUI.Slot( item, true ) {
				@Override
				protected void onClick() {
					if (index < pot.size()) {
						takeBack( index );
					} else {
						addIngredient();
					}
				}
			};
			slot.setRect( left + i * (SLOT + GAP), y, SLOT, SLOT );
			content.add( slot );
		}
		y += SLOT + 2 * GAP;

		// what it would make
		CookingRecipes.CookingResult result = CookingRecipes.evaluatePot( pot );
		RenderedTextBlock preview = PixelScene.renderTextBlock(
				result.dishName + " " + result.qualityTag + "\n" + result.aromaText, 6 );
		preview.maxWidth( width );
		preview.setPos( 0, y );
		content.add( preview );
		y = preview.bottom() + 2 * GAP;

		RedButton btnCook = new RedButton( Messages.get( this, "cook" ) ) {
			@Override
			protected void onClick() {
				cook();
			}
		};
		btnCook.enable( !pot.isEmpty() );
		btnCook.setRect( 0, y, width, BTN_HEIGHT );
		content.add( btnCook );
		y = btnCook.bottom() + GAP;

		// the recipes the pot may be filled for
		for (final CookingRecipes.RecipeEntry recipe : CookingRecipes.KNOWN_RECIPES) {
			RedButton btnRecipe = new RedButton( recipe.name() + ": " + recipe.requiredDesc(), 6 ) {
				@Override
				protected void onClick() {
					fillFor( recipe );
				}
			};
			btnRecipe.multiline = true;
			btnRecipe.setRect( 0, y, width, BTN_HEIGHT );
			content.add( btnRecipe );
			y = btnRecipe.bottom() + GAP;
		}

		resize( width, (int)(y - GAP) );
	}

	private void addIngredient() {
		if (pot.size() >= POT_SIZE) {
			return;
		}
		GameScene.selectItem( new WndBag.ItemSelector() {
			@Override
			public String textPrompt() {
				return Messages.get( WndCauldron.class, "select" );
			}

			@Override
			public boolean itemSelectable( Item item ) {
				return CookingRecipes.isCookable( item );
			}

			@Override
			public void onSelect( Item item ) {
				Hero hero = Dungeon.hero;
				if (item != null && pot.size() < POT_SIZE && hero.belongings.contains( item )) {
					pot.add( item.detach( hero.belongings.backpack ) );
					rebuild();
				}
			}
		} );
	}

	private void takeBack( int index ) {
		Item item = pot.remove( index );
		giveBack( item );
		rebuild();
	}

	private void giveBack( Item item ) {
		Hero hero = Dungeon.hero;
		if (!item.collect()) {
			Dungeon.level.drop( item, hero.pos ).sprite.drop();
		}
	}

	// puts the ingredients of a recipe from the backpack into the pot, if the backpack has them
	private void fillFor( CookingRecipes.RecipeEntry recipe ) {
		Hero hero = Dungeon.hero;

		ArrayList<Item> cookables = new ArrayList<>( pot );
		for (Item item : hero.belongings.backpack.items) {
			if (CookingRecipes.isCookable( item )) {
				cookables.add( item );
			}
		}

		List<Item> needed = CookingRecipes.findIngredientsForRecipe( recipe, cookables );
		if (needed == null) {
			GLog.w( Messages.get( WndCauldron.class, "missing", recipe.name() ) );
			return;
		}

		// the pot holds just the recipe's ingredients afterwards
		for (Item item : new ArrayList<>( pot )) {
			if (!needed.contains( item )) {
				pot.remove( item );
				giveBack( item );
			}
		}
		for (Item item : needed) {
			if (!pot.contains( item ) && pot.size() < POT_SIZE) {
				pot.add( item.detach( hero.belongings.backpack ) );
			}
		}
		rebuild();
	}

	private void cook() {
		if (pot.isEmpty()) {
			return;
		}
		Hero hero = Dungeon.hero;

		CookingRecipes.CookingResult result = CookingRecipes.evaluatePot( pot );
		pot.clear();

		if (result.product != null) {
			Item dish = result.product;
			if (!dish.collect()) {
				Dungeon.level.drop( dish, hero.pos ).sprite.drop();
			}
			GLog.p( Messages.get( WndCauldron.class, "cooked", result.dishName ) );
		}

		Sample.INSTANCE.play( "sounds/puff.mp3" );
		CellEmitter.get( hero.pos ).burst( Speck.factory( Speck.STEAM ), 6 );

		hide();
	}

	@Override
	public void onBackPressed() {
		for (Item item : pot) {
			giveBack( item );
		}
		pot.clear();
		super.onBackPressed();
	}
}
