package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

/**
 * Raises the alarm and calls a guardian of the floor to the trap, hunting at once.
 */
public class GuardianTrap extends Trap {

	{
		color = RED;
		shape = STARS;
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

		for (int i : PathFinder.NEIGHBOURS8) {
			int p = pos + i;
			if (p >= 0 && p < Dungeon.level.length()
					&& Actor.findChar( p ) == null
					&& Dungeon.level.passable[p]
					&& !Dungeon.level.pit[p]) {
				Mob guardian = Dungeon.level.createMob();
				if (guardian != null) {
					guardian.pos = p;
					guardian.state = guardian.HUNTING;
					GameScene.add( guardian, 1f );
					guardian.beckon( pos );
				}
				break;
			}
		}
	}
}
