/*
 * Makes the char standing on the plant dizzy with vertigo when it is triggered, whether hero or
 * mob.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;

/**
 * Leaves whoever treads on it dizzy, stumbling about.
 */
public class Stormvine extends Plant {

	{
		image = 5;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			// The vertigo lasts Vertigo.DURATION; nothing happens when the cell is empty.
			Buff.affect( ch, Vertigo.class, Vertigo.DURATION );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 5 );

			plantClass = Stormvine.class;
		}
	}
}
