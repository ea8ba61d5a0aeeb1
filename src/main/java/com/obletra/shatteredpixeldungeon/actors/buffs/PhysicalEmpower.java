package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * Empowered strikes: the next left melee hits deal dmgBoost more damage (each hit spends one,
 * see the hero's damage roll).
 */
public class PhysicalEmpower extends Buff {

	public int dmgBoost;
	public int left;

	{
		type = buffType.POSITIVE;
	}

	// Sets the boost and the number of hits; stronger values already held are kept.
	public void set( int dmg, int hits ) {
		dmgBoost = Math.max( dmgBoost, dmg );
		left = Math.max( left, hits );
	}

	@Override
	public int icon() {
		return 119;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( left );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dmgBoost, left );
	}

	private static final String BOOST = "boost";
	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( BOOST, dmgBoost );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		dmgBoost = bundle.getInt( BOOST );
		left = bundle.getInt( LEFT );
	}
}
