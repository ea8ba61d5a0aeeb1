/*
 * Counts down from DURATION in left, once per turn. When left is a multiple of HEAL_INTERVAL and
 * the target is below HT, the target gains one HP. The buff detaches once left drops below zero or
 * the target dies.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * Well fed: the char regains a point of health every HEAL_INTERVAL turns for a long time.
 */
public class WellFed extends Buff {

	public static final int DURATION		= 300;
	private static final int HEAL_INTERVAL	= 15;

	private int left = DURATION;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public boolean act() {
		left--;
		if (left < 0 || !target.isAlive()) {
			detach();
			return true;
		} else if (left % HEAL_INTERVAL == 0 && target.HP < target.HT) {
			target.HP++;
		}

		spend( TICK );
		return true;
	}

	@Override
	public int icon() {
		return 6;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - left) / (float)DURATION );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", left );
	}

	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		left = bundle.getInt( LEFT );
	}
}
