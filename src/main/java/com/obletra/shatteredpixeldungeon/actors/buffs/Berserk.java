package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * The berserker's rage: taking damage builds it up (up to full), it raises melee damage by up to
 * half, and it cools off a little every turn.
 */
public class Berserk extends Buff {

	// Rage from 0 (calm) to 1 (full).
	private float power = 0;

	{
		type = buffType.POSITIVE;
		revivePersists = true;
	}

	@Override
	public boolean act() {
		if (power > 0) {
			power = Math.max( 0, power - 0.02f );
			spend( TICK );
		} else {
			detach();
		}
		return true;
	}

	// Rage grows with the share of health lost.
	public void damage( int damage ) {
		if (target == null || target.HT <= 0) return;
		power = Math.min( 1f, power + damage / (float)target.HT );
	}

	public float damageFactor( float dmg ) {
		return dmg * (1f + power * 0.5f);
	}

	@Override
	public int icon() {
		return 113;
	}

	@Override
	public float iconFadePercent() {
		return 1f - power;
	}

	@Override
	public String iconTextDisplay() {
		return Math.round( power * 100 ) + "%";
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", Math.round( power * 50 ) );
	}

	private static final String POWER = "power";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( POWER, power );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		power = bundle.getFloat( POWER );
	}
}
