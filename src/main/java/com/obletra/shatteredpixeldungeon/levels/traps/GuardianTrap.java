package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.watabou.utils.PathFinder;

/**
 * Raises the alarm and calls a guardian of the floor to the trap, hunting at once.
 */
public class GuardianTrap extends AlarmTrap {

	{
		color = RED;
		shape = STARS;
	}

	@Override
	public void activate() {

		super.activate();

		for (Mob guardian : summonMobs( freeCellsAround( PathFinder.NEIGHBOURS8 ), 1, true, 1f )) {
			guardian.beckon( pos );
		}
	}
}
