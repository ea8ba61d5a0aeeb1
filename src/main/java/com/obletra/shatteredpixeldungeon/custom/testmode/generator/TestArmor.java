package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * Test-mode generator that opens a window to pick a body armor, its level and a curse state,
 * then makes that armor for the hero. A cursed armor is also inscribed with a random curse.
 */
public class TestArmor extends TestGenerator.ListGenerator {

	{
		image = ItemSpriteSheet.ARMOR_HOLDER;
		idKey = "armor_id";
	}

	//the armors of the dungeon, by tier
	@Override
	protected Class<?>[] list() {
		return Generator.Category.ARMOR.classes;
	}

	@Override
	protected boolean fit( Item item ) {
		if (!(item instanceof Armor)) return false;
		Armor armor = (Armor) item;

		armor.level( level );
		if (cursed) {
			armor.inscribe( Armor.Glyph.randomCurse() );
		}
		armor.cursed = cursed;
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
					new WindowSettingsConsumer( this, 1 ) ) );
			addButtons( true );
		}

		//the level bar's value
		void applyValue( int v ) {
			level = v;
		}
	}
}
