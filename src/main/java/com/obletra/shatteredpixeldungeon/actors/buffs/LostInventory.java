package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * The hero's belongings are lost until they are found again; the backpack cannot be used (see
 * Belongings.lostInventory).
 */
public class LostInventory extends Buff {

	{
		type = buffType.NEGATIVE;
	}

	@Override
	public int icon() {
		return 0;
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc" );
	}
}
