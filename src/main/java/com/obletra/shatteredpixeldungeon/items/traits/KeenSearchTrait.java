/*
 * Marker trait reported as innate. has(hero) tells other code whether the hero carries it,
 * returning false for a null hero, and its name and description are looked up in Messages.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class KeenSearchTrait extends Trait{

    public static boolean has(Hero hero) {
        return hero != null && Trait.hasTrait(hero, KeenSearchTrait.class);
    }

    @Override
    public int icon() {
        return 43;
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

}
