package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Meat stewed in a pot: safe to eat.
 */
public class StewedMeat extends Food {

	{
		image = ItemSpriteSheet.STEWED;
		energy = Hunger.HUNGRY / 2f;
	}

	@Override
	public int value() {
		return 8 * quantity;
	}
}
