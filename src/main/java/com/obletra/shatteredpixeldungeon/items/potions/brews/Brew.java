package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;

import java.util.ArrayList;

/**
 * Base of the brews made to be thrown: each keeps its own bottle (set by the brew) whatever the
 * run's colours are, and it is thrown, never drunk.
 */
public abstract class Brew extends Potion {

	{
		defaultAction = AC_THROW;
	}

	@Override
	public void reset() {
		color = "brew";
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.remove( AC_DRINK );
		return actions;
	}
}
