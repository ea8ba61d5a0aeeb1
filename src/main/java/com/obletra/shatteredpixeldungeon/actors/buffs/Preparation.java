package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * Lying in wait: every turn the hero stays invisible makes the next attack stronger; it ends when
 * the hero is seen again.
 */
public class Preparation extends Buff {

	private int turnsInvis = 0;

	{
		type = buffType.POSITIVE;
		actPriority = BUFF_PRIO - 1;
	}

	@Override
	public boolean act() {
		if (target.invisible > 0) {
			turnsInvis++;
			spend( TICK );
		} else {
			detach();
		}
		return true;
	}

	// Extra damage share of the next attack: a tenth per turn in hiding, at most half.
	public float damageBoost() {
		return Math.min( 0.5f, turnsInvis * 0.1f );
	}

	@Override
	public int icon() {
		return 7;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( turnsInvis );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", Math.round( damageBoost() * 100 ), turnsInvis );
	}

	private static final String TURNS = "turnsInvis";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( TURNS, turnsInvis );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		turnsInvis = bundle.getInt( TURNS );
	}
}
