/*
 * Grants six extra backpack slots, and blocks removal while the items exceed the capacity left
 * without them.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class PatchSatchel extends Relic {
	private static final int SLOTS = 6;
	{
		image = 7;
	}

	@Override
	public int backpackBonusSlots(Hero hero) {
		return SLOTS;
	}

	@Override
	public String removeBlocker(Hero hero) {
		int occupied = hero.belongings.backpack.items.size();
		// Example: capacity 25 holding 21 items gives a kept capacity of 19, so the message
		// reports 2.
		int keptCapacity = hero.belongings.backpack.capacity() - SLOTS;
		if (occupied > keptCapacity) {
			return Messages.get(this, "cant_remove", occupied - keptCapacity);
		}
		return null;
	}
}
