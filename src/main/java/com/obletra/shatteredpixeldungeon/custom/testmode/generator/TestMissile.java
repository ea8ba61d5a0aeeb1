package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * Test-mode generator that opens a window to pick a thrown weapon, its level, a quantity and a
 * curse state, then makes that stack for the hero. A cursed stack is also enchanted with a random
 * curse.
 */
public class TestMissile extends TestGenerator.ListGenerator {

	{
		image = ItemSpriteSheet.MISSILE_HOLDER;
		idKey = "missile_id";
		quantity = 3;
	}

	//the thrown weapons of the dungeon, by tier
	@Override
	protected Class<?>[] list() {
		return Generator.Category.MISSILE.classes;
	}

	@Override
	protected boolean fit( Item item ) {
		if (!(item instanceof MissileWeapon)) return false;
		MissileWeapon missile = (MissileWeapon) item;

		missile.level( level );
		missile.quantity( quantity );
		if (cursed) {
			missile.enchant( Weapon.Enchantment.randomCurse() );
		}
		missile.cursed = cursed;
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
					new MissileSettingsConsumer( this, 0 ) ) );
			addBar( new TestUi.StepLevelBar( "x", Messages.get( TestMissile.class, "quantity" ),
					quantity, 1, 50, new int[]{1, 3, 10, 50},
					new MissileSettingsConsumer( this, 1 ) ) );
			addButtons( true );
		}

		//the level bar's value
		void applyLevel( int v ) {
			level = v;
		}

		//the quantity bar's value
		void applyQuantity( int v ) {
			quantity = v;
		}
	}
}
