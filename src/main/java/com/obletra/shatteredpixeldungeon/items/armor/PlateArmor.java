/*
 * Plate armor, built by passing 5 to the Armor constructor, above scale armor's 4.
 */
package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Plate armor, the heaviest tier.
 */
public class PlateArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_HOLDER;
	}

	public PlateArmor() {
		super( 5 );
	}
}
