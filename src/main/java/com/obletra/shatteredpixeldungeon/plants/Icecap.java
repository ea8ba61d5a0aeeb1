/*
 * Freezes the plant's own cell and the eight cells around it when it is triggered, char or no
 * char.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.watabou.utils.PathFinder;

/**
 * Freezes its cell and the cells around it.
 */
public class Icecap extends Plant {

	{
		image = 4;
	}

	@Override
	public void activate( Char ch ) {
		for (int i : PathFinder.NEIGHBOURS9) {
			int cell = pos + i;
			// Cells outside the level's length and solid cells are skipped, so a plant at the top
			// or bottom edge freezes only the cells inside.
			if (cell >= 0 && cell < Dungeon.level.length() && !Dungeon.level.solid[cell]) {
				Freezing.affect( cell );
			}
		}
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 4 );

			plantClass = Icecap.class;
		}
	}
}
