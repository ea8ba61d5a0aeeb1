package com.obletra.shatteredpixeldungeon.items.armor;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Worn cloth: the lightest armor, worn by every hero at the start.
 */
public class ClothArmor extends Armor {

	{
		image = ItemSpriteSheet.ARMOR_HOLDER;

		//every hero starts with one, so it is never left in a bones heap
		bones = false;
	}

	public ClothArmor() {
		super( 1 );
	}
}
