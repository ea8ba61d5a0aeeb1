/*
 * Holds a char in place by setting target.rooted while any Roots buff is on it. A flying target is
 * refused, so attachTo returns false and rooted is left untouched.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Rooted: the char cannot move from its cell. Flying chars cannot be rooted.
 */
public class Roots extends FlavourBuff {

	public static final float DURATION	= 5f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public boolean attachTo( Char target ) {
		if (!target.flying && super.attachTo( target )) {
			target.rooted = true;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void detach() {
		if (target != null) {
			// Another roots buff keeps the char held.
			boolean stillRooted = false;
			// For example, with two roots attached, detaching one finds the other, so rooted stays
			// true; only the last one to go clears it.
			for (Roots other : target.buffs( Roots.class )) {
				if (other != this) stillRooted = true;
			}
			target.rooted = stillRooted;
		}
		super.detach();
	}

	@Override
	public int icon() {
		return 104;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}
}
