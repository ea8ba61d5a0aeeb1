package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;

/**
 * Deals more damage to wounded enemies.
 */
public class WolfFangBadge extends Relic implements CombatHook {

	{
		image = 5;
	}

	@Override
	public int modifyDamageDealt(Hero hero, Char victim, int damage) {
		if (victim == null) return damage;
		// Linear bonus from the victim's missing hp ratio.
		float ratio = multiplier(victim.HP, victim.HT);
		// Rounded to nearest. For example, 10 damage against a victim at 0 hp gives 11.
		return Math.round(damage * ratio);
	}

	/** Damage multiplier: 1.0 at full hp, rising linearly to 1.1 at zero hp. */
	public static float multiplier(int hp, int maxHP) {
		// Guards the division below. Without a max hp there is no bonus.
		if (maxHP <= 0) return 1f;
		// Clamping hp keeps the multiplier within 1.0 to 1.1. For example, 30 of 60 hp gives 1.05.
		float hpRatio = (float) Math.max(0, Math.min(hp, maxHP)) / maxHP;
		return 1f + 0.1f * (1f - hpRatio);
	}

}
