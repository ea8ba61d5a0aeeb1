/*
 * Marker trait with no hooks. Other code calls has(hero) to check whether the hero carries it,
 * which returns false for a null hero, and its name and description come from Messages.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class JungleRecipeTrait extends Trait{
    public static boolean has(Hero hero){
        return hero != null && Trait.hasTrait(hero, JungleRecipeTrait.class);
    }
    @Override
    public int icon() {
        return 48;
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
