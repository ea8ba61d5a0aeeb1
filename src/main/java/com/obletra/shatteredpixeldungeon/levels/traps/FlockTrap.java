/*
 * Cripples each grounded character within two cells of the trap, then warns and plays a sound if
 * the hero can see the trap's cell.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * A flock stampedes over the cells within two of the trap, leaving everyone there hobbled.
 */
public class FlockTrap extends Trap {

	{
		color = WHITE;
		shape = WAVES;
	}

	@Override
	public void activate() {
		for (int i : cellsInReach( 2 )) {
			Char ch = Actor.findChar( i );
			// Flying characters are spared; cells with no character give null and are passed over.
			if (ch != null && !ch.flying) {
				Buff.prolong( ch, Cripple.class, Cripple.DURATION );
			}
		}

		if (Dungeon.level.heroFOV[pos]) {
			GLog.w( Messages.get( this, "flock" ) );
			Sample.INSTANCE.play( "sounds/puff.mp3" );
		}
	}
}
