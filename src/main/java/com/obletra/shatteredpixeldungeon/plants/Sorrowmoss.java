/*
 * Poisons the char standing on the plant, for longer the deeper the floor.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;

/**
 * Poisons whoever treads on it, more strongly on deeper floors.
 */
public class Sorrowmoss extends Plant {

	{
		image = 6;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			// The strength is 5 + round(2 × scalingDepth / 3): a scaling depth of 4 gives 5 +
			// round(2.67) = 8, and 9 gives 5 + 6 = 11.
			Buff.affect( ch, Poison.class ).set( 5 + Math.round( 2 * Dungeon.scalingDepth() / 3f ) );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 6 );

			plantClass = Sorrowmoss.class;
		}
	}
}
