package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.items.potions.Potion;

/**
 * Base of the elixirs: each keeps its own bottle (set by the elixir) whatever the run's colours
 * are.
 */
public abstract class Elixir extends Potion {

	@Override
	public void reset() {
		color = "elixir";
	}

	// An elixir gives a fifth of its price as alchemical energy.
	@Override
	public int energyVal() {
		return value() / 5;
	}
}
