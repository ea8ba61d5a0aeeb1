package com.obletra.shatteredpixeldungeon.items.quest;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A shard of metal, dropped by the clock tower's twin boss; with basic bullets it makes fel
 * bullets.
 */
public class MetalShard extends Item {

	{
		image = ItemSpriteSheet.SHARD;
		stackable = true;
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
		return 50 * quantity;
	}
}
