package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Twists the space around the trap: whoever stands on it is flung elsewhere, and what was
 * elsewhere comes through, two to three mobs of the floor around the trap.
 */
public class DistortionTrap extends Trap {

	private static final float DELAY = 1f;

	{
		color = TEAL;
		shape = LARGE_DOT;

		canBeHidden = false;
	}

	@Override
	public void activate() {

		warpChar();

		ArrayList<Integer> candidates = freeCellsAround( PathFinder.NEIGHBOURS9 );
		Random.shuffle( candidates );

		summonMobs( candidates, Random.IntRange( 2, 3 ), true, DELAY );

		if (Dungeon.level.heroFOV[pos]) {
			GLog.w( Messages.get( this, "distorted" ) );
			Sample.INSTANCE.play( "sounds/teleport.mp3" );
		}
	}
}
