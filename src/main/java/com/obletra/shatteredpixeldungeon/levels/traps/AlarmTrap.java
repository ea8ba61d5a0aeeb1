/*
 * On activation, calls every mob of the current level toward the trap's cell, logs a warning if
 * the hero can see that cell, and plays the alert sound either way.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * A shrill alarm: every mob of the floor comes to see.
 */
public class AlarmTrap extends Trap {

	{
		color = RED;
		shape = DOTS;
	}

	@Override
	public void activate() {

		for (Mob mob : Dungeon.level.mobs) {
			mob.beckon( pos );
		}

		if (Dungeon.level.heroFOV[pos]) {
			GLog.w( Messages.get( this, "alarm" ) );
		}

		Sample.INSTANCE.play( "sounds/alert.mp3" );
	}
}
