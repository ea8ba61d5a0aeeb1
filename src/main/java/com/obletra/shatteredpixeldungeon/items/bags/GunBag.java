/*
 * A bag that takes only bullets and gun modules, with room for 20 stacks.
 */
package com.obletra.shatteredpixeldungeon.items.bags;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * The gun merchant's gift: holds bullets and gun modules.
 */
public class GunBag extends Bag {

	{
		image = ItemSpriteSheet.MISSILE_HOLDER;
	}

	@Override
	public boolean canHold( Item item ) {
		// Other items are refused outright; accepted kinds still need room or a matching stack, as
		// Bag.canHold decides.
		if (item instanceof Bullet || item instanceof GunModule){
			return super.canHold( item );
		} else {
			return false;
		}
	}

	@Override
	public int capacity() {
		return 20;
	}

	@Override
	public int value() {
		return 30;
	}
}
