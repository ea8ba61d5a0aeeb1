package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * Test-mode generator that opens a window to pick a potion and a quantity (1 to 20), then makes
 * that many of the potion for the hero, identified.
 */
public class TestPotion extends TestGenerator.ListGenerator {

	{
		image = ItemSpriteSheet.POTION_HOLDER;
		idKey = "potion_id";
	}

	//the potions of the dungeon
	@Override
	protected Class<?>[] list() {
		return Generator.Category.POTION.classes;
	}

	@Override
	protected boolean fit( Item item ) {
		item.quantity( quantity );
		return true;
	}

	@Override
	protected Window settingsWindow() {
		return new SettingsWindow();
	}

	public class SettingsWindow extends PickWindow {

		public SettingsWindow() {
			super();
			addBar( new TestUi.StepLevelBar( "x", Messages.get( TestPotion.class, "quantity" ),
					quantity, 1, 20, new int[]{1, 5, 10, 20},
					new WindowSettingsConsumer( this, 4 ) ) );
			addButtons( false );
		}

		//the quantity bar's value
		void applyValue( int v ) {
			quantity = v;
		}
	}
}
