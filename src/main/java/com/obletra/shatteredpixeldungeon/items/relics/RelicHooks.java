/*
 * Static aggregators that pass a query to each of the hero's relics in list order. Multipliers are
 * multiplied starting from 1, bonuses are summed from 0, and notifications go to each relic.
 * relics() builds the array the aggregators loop over: it is empty for a non-hero or missing
 * belongings. It is the relicHolder snapshot when the relics list is that holder's items, and
 * otherwise an array copy of the list.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;

import java.util.ConcurrentModificationException;

public final class RelicHooks {
	private static final Relic[] NONE = new Relic[0];

	public static Relic[] relics(Char chr) {
		if (!(chr instanceof Hero)) {
			return NONE;
		}
		Hero hero = (Hero) chr;
		if (hero.belongings == null) {
			return NONE;
		}
		Belongings bel = hero.belongings;
		if (bel.relicHolder != null && bel.relics == bel.relicHolder.items()) {
			return hero.belongings.relicHolder.snapshot();
		}
		if (bel.relics == null || bel.relics.isEmpty()) {
			return NONE;
		}
		// the list may be modified concurrently; retry a few times
		for (int attempt = 0; attempt < 3; attempt++) {
			try {
				return hero.belongings.relics.toArray(NONE);
			} catch (ConcurrentModificationException ignored) {
			}
		}
		return NONE;
	}

	public static float wandRechargeMultiplier(Char chr) {
		float mult = 1f;
		for (Relic relic : relics(chr)) {
			// The cast only runs after relics() has confirmed a Hero, since any other Char yields
			// an empty array and the loop body never runs.
			mult *= relic.wandRechargeMultiplier((Hero) chr);
		}
		return mult;
	}

	public static int backpackBonusSlots(Hero hero) {
		int slots = 0;
		for (Relic relic : relics(hero)) {
			slots += relic.backpackBonusSlots(hero);
		}
		return slots;
	}

	public static int armorDRMaxBonus(Hero hero, Armor armor, int value) {
		int total = 0;
		for (Relic relic : relics(hero)) {
			total += relic.armorDRMaxBonus(hero, armor, value);
		}
		return total;
	}

	/**
	 * Example: ApothecaryGlove alone gives 1.15; with no relics the result stays 1.
	 */
	public static float gasPotionMultiplier(Hero hero) {
		float mult = 1f;
		for (Relic relic : relics(hero)) {
			mult *= relic.gasPotionMultiplier(hero);
		}
		return mult;
	}

	public static int alchemyEnergyBonus(Hero hero) {
		int bonus = 0;
		for (Relic relic : relics(hero)) {
			bonus += relic.alchemyEnergyBonus(hero);
		}
		return bonus;
	}

	public static boolean shouldKeepScroll(Hero hero, Scroll read) {
		boolean keep = false;
		for (Relic relic : relics(hero)) {
			// Once one relic keeps the scroll, later relics' keepScroll is not called, so side
			// effects such as Bookmark recording the floor don't happen for them.
			if (!keep && relic.keepScroll(hero, read)) {
				keep = true;
			}
		}
		return keep;
	}

	public static void onScrollRead(Hero hero, Scroll read, boolean keptScroll) {
		for (Relic relic : relics(hero)) {
			relic.onScrollRead(hero, read, keptScroll);
		}
	}

	public static void onNewLevel(Hero hero) {
		for (Relic relic : relics(hero)) {
			relic.onNewLevel(hero);
		}
	}
}
