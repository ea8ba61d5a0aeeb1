package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A fruit with hardly any taste; it feeds like half a ration and goes well in a pie.
 */
public class Blandfruit extends Food {

	{
		image = ItemSpriteSheet.BLANDFRUIT;
		energy = Hunger.HUNGRY / 2f;
	}

	@Override
	public int value() {
		return 20 * quantity;
	}
}
