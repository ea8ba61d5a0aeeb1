/*
 * Blesses the char standing on the plant when it is triggered, whether hero or mob.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bless;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;

/**
 * Blesses whoever treads on it.
 */
public class Starflower extends Plant {

	{
		image = 10;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			// The bless lasts Bless.DURATION; an empty cell (ch null) gets nothing.
			Buff.prolong( ch, Bless.class, Bless.DURATION );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 10 );

			plantClass = Starflower.class;
		}
	}
}
