/*
 * A hook with no parameter and no action effect. It keeps the base END trigger and passes once the
 * distance reaches the total, except on echoes.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class TailHookCard extends SpellCard {

	{
		image = 30;
	}

	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// 静默模块：不修改任何 ctx 参数，纯标记角色
			}
		};
	}

	@Override
	public HookParameterType getHookParameterType() {
		return HookParameterType.NONE;
	}

	@Override
	public Float evaluateCondition(CastContext ctx, int distance, int total, boolean isEcho) {
		// Distance 9 with total 9 scores 1, and so does 10 with 9. An echo scores 0 whatever the
		// distance.
		return (distance >= total && !isEcho) ? 1f : 0f;
	}

	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}
}
