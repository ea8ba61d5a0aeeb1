/*
 * An effector with no parameter whose action switches the context's specular refraction flag on;
 * nothing here ever sets it back to false.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class SpecularRefractionEffectorCard extends SpellCard {

	{
		image = 50;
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
				ctx.specularRefraction = true;
			}
		};
	}

	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}
}
