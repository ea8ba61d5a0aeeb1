package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Scale armor, one tier below plate.
 */
public class ScaleArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_HOLDER;
	}

	public ScaleArmor() {
		super( 4 );
	}
}
