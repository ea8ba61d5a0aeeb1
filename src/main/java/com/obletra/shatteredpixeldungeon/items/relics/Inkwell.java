/*
 * Returns a wand recharge multiplier of 1.1, which RelicHooks multiplies with the other relics'
 * values.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class Inkwell extends Relic {
	{
		image = 2;
	}

	@Override
	public float wandRechargeMultiplier(Hero hero) {
		return 1.1f;
	}
}
