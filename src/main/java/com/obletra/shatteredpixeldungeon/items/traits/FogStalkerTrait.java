/*
 * An innate trait whose name and description come from message keys. Other code checks for it
 * through the static has method.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class FogStalkerTrait extends Trait {

    /**
     * Returns false for a null hero without calling hasTrait.
     */
    public static boolean has(Hero hero) {
        return hero != null && hasTrait(hero, FogStalkerTrait.class);
    }

    @Override
    public boolean innate() {
        return true;
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String traitDesc() {
        return Messages.get(this, "desc");
    }

    @Override
    public int icon() {
        return 44;
    }
}
