/*
 * After a firearm is reloaded from empty, the hero gets a one-turn time bubble, unless one is
 * already active, so bubbles never stack.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;

public class QuicksandTrait extends Trait implements FirearmHook {
	@Override
	public void onFirearmReloaded(Hero hero, Firearm firearm) {
		if (hero == null || firearm == null) {
			return;
		}

		if (!firearm.reloadedFromEmpty) {
			return;
		}

		if (hero.buff(Swiftthistle.TimeBubble.class) != null) {
			return;
		}

		Swiftthistle.TimeBubble bubble = new Swiftthistle.TimeBubble();
		bubble.announced = false;
		// If the bubble cannot attach, the method returns before setting its time or showing the
		// trait pop.
		if (!bubble.attachTo(hero)) {
			return;
		}
		bubble.setLeft(1);
		bubble.applyHourglassLook();
		pop(hero);
	}

	@Override
	public int icon() {
		return 12;
	}
}
