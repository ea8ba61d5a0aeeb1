/*
 * Returns a gas potion multiplier of 1.15, which RelicHooks multiplies with the other relics'
 * values.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class ApothecaryGlove extends Relic {
	{
		image = 11;
	}

	@Override
	public float gasPotionMultiplier(Hero hero) {
		return 1.15f;
	}
}
