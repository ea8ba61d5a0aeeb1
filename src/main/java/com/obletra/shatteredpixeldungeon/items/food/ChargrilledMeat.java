package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Meat grilled over a fire: safe to eat.
 */
public class ChargrilledMeat extends Food {

	{
		image = ItemSpriteSheet.STEAK;
		energy = Hunger.HUNGRY / 2f;
	}

	@Override
	public int value() {
		return 8 * quantity;
	}
}
