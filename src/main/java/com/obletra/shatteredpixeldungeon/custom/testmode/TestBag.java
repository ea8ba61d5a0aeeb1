/*
 * Bag that accepts only TestItem instances the base Bag would also allow. It holds up to 36 items
 * and keeps them in the order they were put in.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * 测试道具 · 容器。
 *
 * 只接受测试道具 —— 见 {@link #canHold}。
 */
public class TestBag extends Bag {

	{
		image = ItemSpriteSheet.LOCKED_CHEST;
	}

	@Override
	public int capacity() {
		// 36 is the slot limit reported to the Bag base class.
		return 36;
	}

	@Override
	public boolean autoSort() {
		// 不自动排序，保持放入时的顺序。
		return false;
	}

	@Override
	public boolean canHold(Item item) {
		// 只容纳测试道具。
		return (item instanceof TestItem) && super.canHold(item);
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}

	@Override
	public int value() {
		return 40;
	}
}
