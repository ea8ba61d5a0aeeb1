package com.obletra.shatteredpixeldungeon.actors.hero.abilities;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A special ability that the hero's armour grants; damage it deals is counted as the armour's.
 */
public abstract class ArmorAbility {

	public String name(){
		return Messages.get(this, "name");
	}
}
