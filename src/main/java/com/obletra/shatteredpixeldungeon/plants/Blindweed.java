/*
 * Blinds the char standing on the plant when Plant.trigger calls activate, and turns a hunting mob
 * back to wandering, so that it loses its foe.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;

/**
 * Blinds whoever treads on it; a blinded mob loses track of its foe.
 */
public class Blindweed extends Plant {

	{
		image = 12;
	}

	@Override
	public void activate( Char ch ) {
		// Plant.trigger passes whatever Actor.findChar finds on the cell, which is null when
		// nobody stands there.
		if (ch != null) {
			Buff.prolong( ch, Blindness.class, Blindness.DURATION );
			if (ch instanceof Mob) {
				Mob mob = (Mob) ch;
				// Only a hunting mob changes state; a mob in any other state keeps it.
				if (mob.state == mob.HUNTING) {
					mob.state = mob.WANDERING;
				}
			}
		}
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 11 );

			plantClass = Blindweed.class;
		}
	}
}
