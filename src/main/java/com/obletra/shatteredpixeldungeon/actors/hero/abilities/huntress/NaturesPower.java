package com.obletra.shatteredpixeldungeon.actors.hero.abilities.huntress;

import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;

/**
 * The huntress's armour ability: for a while she moves faster (more with Growing Power).
 */
public class NaturesPower extends ArmorAbility {

	// Marks the time the ability is active.
	public static class naturesPowerTracker extends FlavourBuff {
	}
}
