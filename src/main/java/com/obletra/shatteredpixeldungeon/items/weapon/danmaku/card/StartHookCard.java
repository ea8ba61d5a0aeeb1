/*
 * A hook with no parameter and no action effect, triggered on START; its condition passes only
 * when the distance is 0.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class StartHookCard extends SpellCard {

	{
		image = 32;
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
		return HookTrigger.START;
	}

	@Override
	public HookParameterType getHookParameterType() {
		return HookParameterType.NONE;
	}

	@Override
	public Float evaluateCondition(CastContext ctx, int distance, int total, boolean isEcho) {
		// total and isEcho are ignored, so an echo at distance 0 also scores 1; any other distance
		// scores 0.
		return distance == 0 ? 1f : 0f;
	}

	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}
}
