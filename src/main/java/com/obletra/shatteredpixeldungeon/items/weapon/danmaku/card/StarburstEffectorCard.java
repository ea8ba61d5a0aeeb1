/*
 * An effector that takes a parameter and splits a shot eight ways. Its action multiplies the
 * context's projectile count by 8 and its damage multiplier by 0.25, getSplitAngles gives eight
 * directions 45° apart, and the child bullets are drawn at quarter scale.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class StarburstEffectorCard extends SpellCard {

	{
		image = 49;
	}

	@Override
	public boolean needsParameter() {
		return true;
	}

	/**
	 * Angles are in radians, from 0 in steps of π/4. The argument is ignored, so splitHitsOrigin
	 * is true for this card.
	 */
	@Override
	public double[] getSplitAngles(SpellCard cardToLaunch) {
		// 基础8向分裂：0°, 45°, 90°, 135°, 180°, 225°, 270°, 315°
		return new double[]{0, Math.PI / 4, Math.PI / 2, 3 * Math.PI / 4, Math.PI, 5 * Math.PI / 4, 3 * Math.PI / 2, 7 * Math.PI / 4};
	}

	@Override
	public float splitChildScale() {
		return 0.25f;
	}

	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				// 弹幕分裂：8向发射，伤害降至25%
				ctx.projectilesToFire = ctx.projectilesToFire * 8;
				ctx.damageMultiplier *= 0.25f;
			}
		};
	}

	@Override
	public String desc() {
		return moduleDesc(txt("effect"));
	}
}
