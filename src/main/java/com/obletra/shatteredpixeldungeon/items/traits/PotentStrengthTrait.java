/*
 * An innate trait gives its owner two strength per potion instead of one; the static has and
 * strengthPerPotion are null-safe and return false and 1 for a null hero.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class PotentStrengthTrait extends Trait {

	public static boolean has(Hero hero) {
		return hero != null && Trait.hasTrait(hero, PotentStrengthTrait.class);
	}

	public static int strengthPerPotion(Hero hero) {
		return has(hero) ? 2 : 1;
	}

	@Override
	public boolean innate() {
		return true;
	}

	@Override
	public int icon() {
		return 46;
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String traitDesc() {
		return Messages.get(this, "desc");
	}
}
