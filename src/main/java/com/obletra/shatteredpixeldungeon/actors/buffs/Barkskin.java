package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * Bark-hard skin: adds its level to the char's armor; the level drops by one every interval
 * turns until it is gone.
 */
public class Barkskin extends Buff {

	private int level = 0;
	private int interval = 1;

	{
		type = buffType.POSITIVE;
	}

	@Override
	public boolean act() {
		if (target.isAlive()) {

			spend( interval );
			if (--level <= 0) {
				detach();
			}

		} else {

			detach();

		}

		return true;
	}

	// Raises the level (never lowers it) and sets how many turns each level lasts.
	public void set( int value, int time ) {
		if (level <= value) {
			level = value;
			interval = Math.max( 1, time );
			spend( interval - cooldown() );
		}
	}

	// The barkskin level the char has, 0 without the buff.
	public static int currentLevel( Char ch ) {
		Barkskin bark = ch.buff( Barkskin.class );
		return bark == null ? 0 : bark.level;
	}

	@Override
	public int icon() {
		return 116;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( level );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", level, dispTurns( visualcooldown() ) );
	}

	private static final String LEVEL = "level";
	private static final String INTERVAL = "interval";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( INTERVAL, interval );
		bundle.put( LEVEL, level );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		interval = bundle.getInt( INTERVAL );
		level = bundle.getInt( LEVEL );
	}
}
