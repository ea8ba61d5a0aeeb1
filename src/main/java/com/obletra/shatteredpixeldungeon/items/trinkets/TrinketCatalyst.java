package com.obletra.shatteredpixeldungeon.items.trinkets;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A catalyst that becomes a trinket; a laboratory room holds one as its prize.
 */
public class TrinketCatalyst extends Item {

	{
		image = ItemSpriteSheet.TRINKET_HOLDER;

		unique = true;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 20;
	}
}
