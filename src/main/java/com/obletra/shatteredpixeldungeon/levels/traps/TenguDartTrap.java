package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;

/**
 * A dart trap whose darts are poisoned; the poison grows with depth. It stays hidden and set
 * after it shoots.
 */
public class TenguDartTrap extends WornDartTrap {

	{
		color = GREEN;
		shape = CROSSHAIR;

		canBeHidden = true;
		disarmedByActivation = false;
	}

	@Override
	protected void hit( Char target ) {
		super.hit( target );
		if (target.isAlive()) {
			Buff.affect( target, Poison.class ).set( 3 + scalingDepth() / 2f );
		}
	}
}
