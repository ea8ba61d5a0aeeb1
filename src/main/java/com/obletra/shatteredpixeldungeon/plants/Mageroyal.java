package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;

/**
 * Fills whoever treads on it with magic, recharging their wands and staves for a while.
 */
public class Mageroyal extends Plant {

	{
		image = 8;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			Buff.prolong( ch, Recharging.class, Recharging.DURATION / 3f );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 8 );

			plantClass = Mageroyal.class;
		}
	}
}
