package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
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

		Char ch = Actor.findChar( pos );
		if (ch != null && !ch.flying) {
			int cell = Dungeon.level.randomRespawnCell( ch );
			if (cell != -1) {
				teleportChar( ch, cell );
			}
		}

		ArrayList<Integer> candidates = new ArrayList<>();
		for (int i : PathFinder.NEIGHBOURS9) {
			int p = pos + i;
			if (p >= 0 && p < Dungeon.level.length()
					&& Actor.findChar( p ) == null
					&& Dungeon.level.passable[p]
					&& !Dungeon.level.pit[p]) {
				candidates.add( p );
			}
		}
		Random.shuffle( candidates );

		int nMobs = Random.IntRange( 2, 3 );
		int summoned = 0;
		for (int cell : candidates) {
			if (summoned >= nMobs) break;
			Mob mob = Dungeon.level.createMob();
			if (mob == null) break;
			mob.pos = cell;
			mob.state = mob.HUNTING;
			GameScene.add( mob, DELAY );
			summoned++;
		}

		if (Dungeon.level.heroFOV[pos]) {
			GLog.w( Messages.get( this, "distorted" ) );
			Sample.INSTANCE.play( "sounds/teleport.mp3" );
		}
	}
}
