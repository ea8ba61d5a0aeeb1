/*
 * Adds 1 to the alchemy energy bonus that RelicHooks sums across held relics.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class Mortar extends Relic {
	{
		image = 9;
	}

	@Override
	public int alchemyEnergyBonus(Hero hero) {
		return 1;
	}
}
