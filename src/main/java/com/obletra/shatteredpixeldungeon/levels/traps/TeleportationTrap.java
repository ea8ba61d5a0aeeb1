package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Sends whoever and whatever is on the trap to a random place of the floor.
 */
public class TeleportationTrap extends Trap {

	{
		color = TEAL;
		shape = DOTS;
	}

	@Override
	public void activate() {

		Char ch = warpChar();
		if (ch != null && ch == Dungeon.hero) {
			GLog.i( Messages.get( this, "tele" ) );
		}

		scatterHeap();

		if (Dungeon.level.heroFOV[pos]) {
			Sample.INSTANCE.play( "sounds/teleport.mp3" );
		}
	}
}
