/*
 * An effector with no parameter whose action leaves the cast context untouched. SpellCard's
 * instanceof list marks it as an effector, so it cannot be upgraded.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class UTurnEffectorCard extends SpellCard {

	{
		image = 48;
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
				// U形转向：此处无直接效果
			}
		};
	}

	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}
}
