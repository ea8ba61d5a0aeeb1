package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * Holding fast: while the char stays on the cell where it took this buff, its armor gets a bonus
 * roll of up to twice the intensity. Moving ends it.
 */
public class HoldFast extends Buff {

	public int pos = -1;
	public int intensity = 1;

	{
		type = buffType.POSITIVE;
	}

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			pos = target.pos;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean act() {
		if (target.pos != pos) {
			detach();
		} else {
			spend( TICK );
		}
		return true;
	}

	public int armorBonus() {
		if (target != null && target.pos == pos) {
			return Random.NormalIntRange( 0, 2 * intensity );
		} else {
			detach();
			return 0;
		}
	}

	@Override
	public int icon() {
		return 115;
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", 2 * intensity );
	}

	private static final String POS = "pos";
	private static final String INTENSITY = "intensity";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( POS, pos );
		bundle.put( INTENSITY, intensity );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		pos = bundle.getInt( POS );
		intensity = bundle.getInt( INTENSITY );
	}
}
