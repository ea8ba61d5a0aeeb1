/*
 * A food item with half a plain ration's energy, selling for 10 each like the full ration.
 */
package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Half a ration.
 */
public class SmallRation extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = Hunger.HUNGRY / 2f;
	}

	@Override
	public int value() {
		return 10 * quantity;
	}
}
