/*
 * Keeps invisibility as a count on the char rather than a flag. Each attach adds one to
 * target.invisible and each detach takes one off, so overlapping sources stack and the char stays
 * unseen until the last one ends. The sprite state is added on every fx(true) but removed only
 * when that count is back at zero. The static dispel helpers end invisibility by detaching every
 * Invisibility buff on the char.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/**
 * Invisible: enemies lose sight of the char and its attacks always land. Attacking ends it
 * (see dispel).
 */
public class Invisibility extends FlavourBuff {

	public static final float DURATION	= 20f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			target.invisible++;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void detach() {
		// A detach with no target, or with the count already at zero, leaves the count alone, so
		// it never goes negative.
		if (target != null && target.invisible > 0) {
			target.invisible--;
		}
		super.detach();
	}

	@Override
	public int icon() {
		return 103;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	@Override
	public void fx( boolean on ) {
		if (on) target.sprite.add( CharSprite.State.INVISIBLE );
		else if (target.invisible == 0) target.sprite.remove( CharSprite.State.INVISIBLE );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns() );
	}

	// Ends the hero's invisibility.
	public static void dispel() {
		// Does nothing while there is no hero.
		if (Dungeon.hero == null) return;
		dispel( Dungeon.hero );
	}

	// Ends every invisibility buff on the char.
	public static void dispel( Char ch ) {
		for (Invisibility invis : ch.buffs( Invisibility.class )) {
			invis.detach();
		}
	}
}
