package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

// Unlocks another trinket slot up to the limit. It can only be
// removed while the equipped trinkets still fit.
//
// onObtain/onRemove manage trinketSlotsUnlocked only on transitions it
// owns (i.e. when THIS instance causes the unlock or the revert).
public class GoldThimble extends Relic {
	{
		image = 6;
	}

	/**
	 * True only when this instance made the unlock. It is saved so that removal after a reload
	 * still reverts it.
	 */
	private boolean unlockedSlot = false;

	@Override
	public void onObtain(Hero hero) {
		if (hero.belongings.unlockTrinketSlot()) {
			unlockedSlot = true;
			GLog.p(Messages.get(this, "unlocked", hero.belongings.trinketSlotCap()));
		} else {
			GLog.i(Messages.get(this, "all_unlocked"));
		}
	}

	@Override
	public void onRemove(Hero hero) {
		// Reverts only an unlock this instance made, and never takes the count below zero.
		if (unlockedSlot && hero.belongings.trinketSlotsUnlocked > 0) {
			hero.belongings.trinketSlotsUnlocked--;
		}
		unlockedSlot = false;
	}

	@Override
	public String removeBlocker(Hero hero) {
		// If this instance unlocked nothing, removing it changes no capacity and nothing blocks
		// it.
		if (!unlockedSlot) return null;

		int cap = hero.belongings.trinketSlotsUnlocked;
		if (cap <= 0) return null;

		// Allowed trinkets are the unlocked count plus 2, capped at 5. For example, 1 unlocked
		// gives 3 and 4 unlocked gives 5.
		int keptCapacity = Math.min(5, cap + 2);
		if (hero.belongings.equippedTrinkets.size() > keptCapacity) {
			return Messages.get(this, "cant_remove", keptCapacity);
		}
		return null;
	}

	private static final String UNLOCKED = "unlocked_slot";

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		unlockedSlot = bundle.getBoolean(UNLOCKED);
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(UNLOCKED, unlockedSlot);
	}
}
