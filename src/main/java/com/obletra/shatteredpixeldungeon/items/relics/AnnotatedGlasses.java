/*
 * Identifies at most one extra scroll type per call, and only when the flag passed in is true and
 * a random roll passes. The scroll just read is left out of the candidates, and an exotic scroll
 * is left out by its regular class. One remaining unknown type is picked at random, instantiated
 * and identified.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ExoticScroll;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

// Whenever the hero reads a scroll there's a chance
// one other unknown scroll type also gets identified.
public class AnnotatedGlasses extends Relic {
	{
		image = 0;
	}

	@Override
	public void onScrollRead(Hero hero, Scroll read, boolean byPlayer) {
		// Returns early when the flag is false or when Random.Float() gives 0.5 or more.
		if (!byPlayer || Random.Float() >= 0.5f) {
			return;
		}

		Class<? extends Scroll> used = read.getClass();
		// Mapping the exotic to its regular class makes that class the one removed from the
		// candidates below.
		if (read instanceof ExoticScroll && ExoticScroll.exoToReg.containsKey(used)) {
			used = ExoticScroll.exoToReg.get(used);
		}

		// The copy lets the removal below leave the collection from Scroll.getUnknown() unchanged.
		ArrayList<Class<?extends Scroll>> targets = new ArrayList<>(Scroll.getUnknown());
		targets.remove(used);
		if (targets.isEmpty()) {
			return;
		}

		Scroll identify = Reflection.newInstance(Random.element(targets));
		// If reflection yields no instance, nothing is identified and no message is logged.
		if (identify == null) {
			return;
		}

		identify.identify();
		GLog.p(Messages.get(this, "identified", identify.name()));
	}
}
