/*
 * A non-stackable effector card that holds a target slot index, shows it one-based in its
 * description and keeps it across save and load; its action leaves the cast context unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.watabou.utils.Bundle;

public class JumpEffectorCard extends SpellCard {

	/**
	 * Zero-based index: desc adds one, so the default 0 is shown as slot 1.
	 */
	public int targetSlot = 0;

	{
		image = 53;
		stackable = false;
	}

	@Override
	public String desc() {
		return moduleDesc(txt("effect", targetSlot + 1));
	}

	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// 无直接效果
			}
		};
	}

	@Override
	public boolean isEffector() {
		// Returns true directly, although SpellCard's own instanceof list already counts this
		// class as an effector.
		return true;
	}

	@Override
	public boolean needsParameter() {
		return false;
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		targetSlot = bundle.getInt("targetSlot");
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// Written after the parent's fields under the same key that restoreFromBundle reads back.
		bundle.put("targetSlot", targetSlot);
	}
}
