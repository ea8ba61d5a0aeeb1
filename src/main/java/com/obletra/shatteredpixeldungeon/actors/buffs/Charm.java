package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * Charmed: the char will not attack the char it is charmed by (object, an actor id).
 */
public class Charm extends CharBoundBuff {

	@Override
	public int icon() {
		return 2;
	}
}
