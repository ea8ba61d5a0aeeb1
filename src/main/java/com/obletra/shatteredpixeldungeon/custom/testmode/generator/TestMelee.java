package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * Test-mode generator that opens a window to pick a melee weapon, its level and a curse state,
 * then makes that weapon for the hero. A cursed weapon is also enchanted with a random curse.
 */
public class TestMelee extends TestGenerator.ListGenerator {

	{
		image = ItemSpriteSheet.WEAPON_HOLDER;
		idKey = "weapon_id";
	}

	//the melee weapons of the dungeon, by tier
	@Override
	protected Class<?>[] list() {
		return Generator.Category.WEAPON.classes;
	}

	@Override
	protected boolean fit( Item item ) {
		if (!(item instanceof MeleeWeapon)) return false;
		MeleeWeapon weapon = (MeleeWeapon) item;

		weapon.level( level );
		if (cursed) {
			weapon.enchant( Weapon.Enchantment.randomCurse() );
		}
		weapon.cursed = cursed;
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
					( v ) -> applyValue( v ) ) );
			addButtons( true );
		}

		//the level bar's value
		void applyValue( int v ) {
			level = v;
		}
	}
}
