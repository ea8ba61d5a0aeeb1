package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Bundle;

import java.util.Locale;

/**
 * The hero's class armor. It keeps a charge from 0 to 100 that its armor ability spends; effects
 * that refund the ability add to it directly.
 */
public class ClassArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_HOLDER;

		levelKnown = true;
		cursedKnown = true;
		unique = true;

		bones = false;
	}

	public float charge = 0;

	public ClassArmor() {
		super( 6 );
	}

	@Override
	public String status() {
		return String.format( Locale.ENGLISH, "%.0f%%", Math.floor( charge ) );
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 0;
	}

	private static final String CHARGE = "charge";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( CHARGE, charge );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		charge = bundle.getFloat( CHARGE );
	}
}
