/*
 * Doubles the intensity and layer values from element conversion when GameHooks.isHeroSource
 * accepts the source. Values from other sources pass through unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.ElementalHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;

public class ElementalistTrait extends Trait implements ElementalHook {

	@Override public int icon() { return 14; }

	@Override
	public float modifyElementIntensityConversion(Hero hero, String heroTID, Object source, float value) {
		return GameHooks.isHeroSource(source) ? value * 2f : value;
	}

	@Override
	public float modifyElementLayerConversion(Hero hero, String heroTID, Object source, float value) {
		return GameHooks.isHeroSource(source) ? value * 2f : value;
	}
}
