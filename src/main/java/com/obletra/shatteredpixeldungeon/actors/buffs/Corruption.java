package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Corrupted: the char now fights for the hero.
 */
public class Corruption extends AllyBuff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public int icon() {
		return 1;
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc" );
	}
}
