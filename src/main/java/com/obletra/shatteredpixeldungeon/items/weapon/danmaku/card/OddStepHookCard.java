/*
 * A hook with no parameter and no action effect that triggers on ODD_STEP; its condition passes
 * only at odd distances.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class OddStepHookCard extends SpellCard {

	{
		image = 34;
	}

	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// 静默模块
			}
		};
	}

	@Override
	public HookTrigger hookTrigger() {
		return HookTrigger.ODD_STEP;
	}

	@Override
	public HookParameterType getHookParameterType() {
		return HookParameterType.NONE;
	}

	/**
	 * Returns 1f at distances 1, 3 and 5, and 0f at 0, 2 and 4. A negative odd distance gives -1
	 * from %, so it scores 0. total and isEcho are ignored.
	 */
	@Override
	public Float evaluateCondition(CastContext ctx, int distance, int total, boolean isEcho) {
		// 奇数步时满足条件
		return distance % 2 == 1 ? 1f : 0f;
	}

	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}
}
