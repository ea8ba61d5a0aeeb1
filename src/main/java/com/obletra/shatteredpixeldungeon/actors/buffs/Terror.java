package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * Terrified: the char flees from the char it fears (object, an actor id).
 */
public class Terror extends CharBoundBuff {

	@Override
	public int icon() {
		return 3;
	}
}
