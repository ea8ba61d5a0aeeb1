package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * Plain sleep: the char is asleep, unaware of what goes on around it, until the time runs out.
 * It has no icon.
 */
public class Sleep extends FlavourBuff {

	{
		type = buffType.NEUTRAL;
	}
}
