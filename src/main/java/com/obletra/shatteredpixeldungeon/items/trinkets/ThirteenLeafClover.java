package com.obletra.shatteredpixeldungeon.items.trinkets;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A trinket the test mode can give. No code of the game reads an effect of it, so carrying it
 * changes nothing; it shows its name, level and description.
 */
public class ThirteenLeafClover extends Trinket {

	@Override
	public String statsDesc() {
		return Messages.get( this, "stats_desc", buffedLvl() + 1 );
	}
}
