package com.obletra.shatteredpixeldungeon.actors.hero.abilities.warrior;

import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;
import com.watabou.utils.Bundle;

/**
 * The warrior's armour ability: he endures blows and hits back harder.
 */
public class Endure extends ArmorAbility {

	// Holds the damage bonus the warrior has built up while enduring.
	public static class EndureTracker extends FlavourBuff {

		// Added share of damage, e.g. 0.5 deals half again as much.
		public float damageBonus = 0;

		// The damage of an attack with the built-up bonus.
		public float damageFactor( float damage ){
			return damage * (1f + damageBonus);
		}

		private static final String BONUS = "damage_bonus";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( BONUS, damageBonus );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			damageBonus = bundle.getFloat( BONUS );
		}
	}
}
