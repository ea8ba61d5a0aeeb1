/*
 * Keeps a paralysis count on the char: each attached buff adds one to target.paralysed and each
 * detach takes one off, so overlapping paralyses stack as a count. The icon fades over DURATION
 * turns.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/**
 * Paralysed: the char can do nothing until it ends; it is also easier to hit.
 */
public class Paralysis extends FlavourBuff {

	public static final float DURATION	= 10f;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			target.paralysed++;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void detach() {
		// The check keeps the count from going below zero, even if detach runs for a buff that
		// never added to it.
		if (target != null && target.paralysed > 0) {
			target.paralysed--;
		}
		super.detach();
	}

	@Override
	public int icon() {
		return 4;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public void fx( boolean on ) {
		// Turning the effect off keeps the paralysed look while another paralysis still holds the
		// count above zero.
		if (on) target.sprite.add( CharSprite.State.PARALYSED );
		else if (target.paralysed <= 0) target.sprite.remove( CharSprite.State.PARALYSED );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}
}
