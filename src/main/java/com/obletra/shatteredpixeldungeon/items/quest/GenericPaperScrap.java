package com.obletra.shatteredpixeldungeon.items.quest;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A blank scrap of paper, found in the page library; the scroll printer makes scrolls from them.
 */
public class GenericPaperScrap extends Item {

	{
		image = ItemSpriteSheet.TORN_PAGE;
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
		return 5 * quantity;
	}
}
