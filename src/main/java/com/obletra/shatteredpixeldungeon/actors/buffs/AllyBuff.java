package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * A buff that turns its target to the hero's side for as long as it holds.
 */
public abstract class AllyBuff extends Buff {

	{
		revivePersists = true;
	}

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			target.alignment = Char.Alignment.ALLY;
			return true;
		} else {
			return false;
		}
	}
}
