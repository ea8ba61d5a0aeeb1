package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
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

		int nMobs = 1 + Random.chances( new float[]{ 6, 3, 1 } );

		ArrayList<Integer> candidates = new ArrayList<>();
		for (int i : PathFinder.NEIGHBOURS8) {
			int p = pos + i;
			if (p >= 0 && p < Dungeon.level.length()
					&& Actor.findChar( p ) == null
					&& Dungeon.level.passable[p]
					&& !Dungeon.level.pit[p]) {
				candidates.add( p );
			}
		}
		Random.shuffle( candidates );

		int summoned = 0;
		for (int cell : candidates) {
			if (summoned >= nMobs) break;
			Mob mob = Dungeon.level.createMob();
			if (mob == null) break;
			mob.pos = cell;
			mob.state = mob.WANDERING;
			GameScene.add( mob, DELAY );
			summoned++;
		}

		if (summoned > 0 && Dungeon.level.heroFOV[pos]) {
			Sample.INSTANCE.play( "sounds/teleport.mp3" );
		}
	}
}
