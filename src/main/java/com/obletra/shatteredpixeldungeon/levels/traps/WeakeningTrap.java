/*
 * Gives any char on the trap weakness for Weakness.DURATION, and plays the debuff sound if the
 * hero sees the cell.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.watabou.noosa.audio.Sample;

/**
 * Drains the strength of whoever stands on it.
 */
public class WeakeningTrap extends Trap {

	{
		color = GREEN;
		shape = WAVES;
	}

	@Override
	public void activate() {

		Char ch = Actor.findChar( pos );
		// Fliers are affected too.
		if (ch != null) {
			Buff.prolong( ch, Weakness.class, Weakness.DURATION );
		}

		// The sound plays even when no char stood on the trap.
		if (Dungeon.level.heroFOV[pos]) {
			Sample.INSTANCE.play( "sounds/debuff.mp3" );
		}
	}
}
