/*
 * Hero trait (innate() returns true) that scales charging speed: chargeMultiplier returns 1.5 for
 * a hero holding the trait and 1 for everything else.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class SwiftChargeTrait extends Trait {

	public static boolean has(Hero hero) {
		return hero != null && Trait.hasTrait( hero, SwiftChargeTrait.class );
	}

	/**
	 * A non-hero character, or null, fails the instanceof test and gets 1.
	 */
	public static float chargeMultiplier(Char ch) {
		return (ch instanceof Hero && has( (Hero) ch )) ? 1.5f : 1f;
	}

	@Override
	public int icon() {
		return 47;
	}

	@Override
	public boolean innate() {
		return true;
	}

	@Override
	public String name() {
		return Messages.get( this, "name" );
	}

	@Override
	public String traitDesc() {
		return Messages.get( this, "desc" );
	}
}
