/*
 * Summons wandering mobs of the floor onto free neighbouring cells, playing the teleport sound
 * only if at least one appeared and the hero sees the trap.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Calls mobs of the floor around the trap: one or two, sometimes three.
 */
public class SummoningTrap extends Trap {

	private static final float DELAY = 2f;

	{
		color = TEAL;
		shape = WAVES;
	}

	@Override
	public void activate() {

		// Weights 6, 3 and 1 make one mob likeliest and three rarest; fewer appear if free cells
		// run out.
		int nMobs = 1 + Random.chances( new float[]{ 6, 3, 1 } );

		ArrayList<Integer> candidates = freeCellsAround( PathFinder.NEIGHBOURS8 );
		// Shuffled so the mobs land on random neighbours instead of in NEIGHBOURS8 order.
		Random.shuffle( candidates );

		boolean summoned = !summonMobs( candidates, nMobs, false, DELAY ).isEmpty();

		if (summoned && Dungeon.level.heroFOV[pos]) {
			Sample.INSTANCE.play( "sounds/teleport.mp3" );
		}
	}
}
