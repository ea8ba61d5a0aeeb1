package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Doomed: the char takes double damage from every source (see Char.damage).
 */
public class Doom extends Buff {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public int icon() {
		return 126;
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc" );
	}
}
