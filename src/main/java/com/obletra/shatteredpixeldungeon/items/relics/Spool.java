package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;

/** Grants the worn armor's default max defense again as a bonus. */
public class Spool extends Relic {

	{
		image = 8;
	}

	@Override public int armorDRMaxBonus(Hero hero, Armor armor, int defaultMax) {
		// The bonus applies only to the armor currently worn.
		if (armor == null || armor != hero.belongings.armor) {
			return 0;
		}
		// A negative default max gives no bonus. A default max of 6 adds 6, which doubles it.
		return Math.max(0, defaultMax);
	}
}
