package com.obletra.shatteredpixeldungeon.actors.hero.abilities.mage;

import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;

/**
 * The mage's armour ability: zaps wands for free while it lasts.
 */
public class WildMagic extends ArmorAbility {

	// While attached, wands zap without charges or the magic-immunity check.
	public static class WildMagicTracker extends FlavourBuff {
	}
}
