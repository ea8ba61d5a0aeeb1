package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * The subclasses a hero can take with Tengu's mask.
 */
public enum HeroSubClass {

	NONE,

	BERSERKER,
	GLADIATOR,

	ASSASSIN,

	SNIPER,

	DUST_WANDERER,
	DUST_STRIDER;

	public String title() {
		return Messages.get(this, name());
	}

	public String desc() {
		return Messages.get(this, name() + "_desc");
	}
}
