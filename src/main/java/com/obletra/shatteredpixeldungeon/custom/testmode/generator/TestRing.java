package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * Test-mode generator that opens a window to pick a ring, its level and a curse state, then makes
 * that ring for the hero, identified. A cursed ring gets the negative of the chosen level.
 */
public class TestRing extends TestGenerator.ListGenerator {

	{
		image = ItemSpriteSheet.RING_HOLDER;
		idKey = "ring_id";
	}

	//the rings of the dungeon
	@Override
	protected Class<?>[] list() {
		return Generator.Category.RING.classes;
	}

	@Override
	protected boolean fit( Item item ) {
		if (!(item instanceof Ring)) return false;

		item.level( cursed ? -level : level );
		item.cursed = cursed;
		return true;
	}

	@Override
	protected Window settingsWindow() {
		return new SettingsWindow();
	}

	public class SettingsWindow extends PickWindow {

		public SettingsWindow() {
			super();
			addBar( new TestUi.StepLevelBar( level, 0, 10, new int[]{0, 3, 6, 10},
					new WindowSettingsConsumer( this, 5 ) ) );
			addButtons( true );
		}

		//the level bar's value
		void applyValue( int v ) {
			level = v;
		}
	}
}
