package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Leather armor, one tier above cloth.
 */
public class LeatherArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_HOLDER;
	}

	public LeatherArmor() {
		super( 2 );
	}
}
