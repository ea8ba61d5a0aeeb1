package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barkskin;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/**
 * Its roots wrap whoever treads on it: they hold a foe in place, and grow into a bark armour on the hero.
 */
public class Earthroot extends Plant {

	{
		image = 9;
	}

	@Override
	public void activate( Char ch ) {
		if (ch instanceof Hero) {
			Buff.affect( ch, Barkskin.class ).set( 2 + Dungeon.scalingDepth() / 3, 10 );
		} else if (ch != null) {
			Buff.prolong( ch, Roots.class, 5f );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 9 );

			plantClass = Earthroot.class;
		}
	}
}
