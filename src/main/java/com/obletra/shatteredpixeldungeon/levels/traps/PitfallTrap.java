package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * The floor gives way under the trap: whoever stands there and can't fly falls to the floor
 * below.
 */
public class PitfallTrap extends Trap {

	{
		color = RED;
		shape = DIAMOND;
	}

	@Override
	public void activate() {

		// no floor below the deepest one or a boss floor's
		if (Dungeon.bossLevel() || Dungeon.depth >= 25) {
			return;
		}

		Char ch = Actor.findChar( pos );
		if (ch == null || ch.flying) return;

		if (ch == Dungeon.hero) {
			GLog.w( Messages.get( this, "pitfall" ) );
			Chasm.heroFall( pos );
		} else if (ch instanceof Mob) {
			Chasm.mobFall( (Mob) ch );
		}
	}
}
