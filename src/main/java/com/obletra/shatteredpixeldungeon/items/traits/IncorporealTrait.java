/*
 * Counts the hero's dodges while the trait is active and turns every sixth into one SpiritForm
 * stack, stopping once the hero holds three or more stacks. The count lives on this trait instance
 * and is saved under "dodge_count" so progress survives a reload.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * 无实体 (Incorporeal) Trait
 *
 * - 累计 6 次闪避后获得 1 层幽灵形态
 * - 幽灵形态达到 3 层后不再累计闪避
 */
public class IncorporealTrait extends Trait implements CombatHook {

	// 闪避计数器: 存储在 Trait 实例中
	// 累计6次闪避触发1层幽灵形态
	private int dodgeCount = 0;

	@Override
	public int icon() {
		return 9;
	}

	@Override
	public String traitDesc() {
		return Messages.get(this, "desc", dodgeCount);
	}

	@Override
	public void onHeroDodge(Hero hero, Char src) {
		if (!isActive() || hero == null) return;

		// 1. 当前的幽灵形态
		SpiritForm existingForm = hero.buff(SpiritForm.class);

		// 2. 检查是否达到层数上限 (3层)
		boolean atMaxStacks = existingForm != null && existingForm.stacks >= 3;

		// At the cap the count is zeroed rather than held, so partial progress made before
		// reaching three stacks is lost.
		if (atMaxStacks) {
			// 3层时重置计数器，不再获得新层数
			dodgeCount = 0;
			return;
		}

		// 3. 累加闪避计数
		dodgeCount++;

		// 4. 检查是否达到阈值 (6次)
		if (dodgeCount >= 6) {
			// 重置计数器
			dodgeCount = 0;

			// 获得1层幽灵
			if (existingForm != null) {
				// Reuses the existing buff so its other state is kept; only a missing buff is
				// created anew.
				existingForm.addStacks(1);
			} else {
				Buff.affect(hero, SpiritForm.class);
			}

			// 视觉反馈
			if (hero.sprite != null) {
				this.pop(hero);
			}
		}
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Key must match the one written in storeInBundle.
		dodgeCount = bundle.getInt("dodge_count");
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("dodge_count", dodgeCount);
	}

}
