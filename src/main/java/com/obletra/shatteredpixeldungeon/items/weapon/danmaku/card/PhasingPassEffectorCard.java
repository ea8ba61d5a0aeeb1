/*
 * An effector with no parameter whose action sets the cast context's phasing steps to exactly 4,
 * which overwrites any earlier value instead of adding to it.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class PhasingPassEffectorCard extends SpellCard {

	{
		image = 51;
	}

	@Override
	public boolean needsParameter() {
		return false;
	}

	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// 穿越次数固定为4次
				ctx.phasingSteps = 4;
			}
		};
	}

	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}
}
