/*
 * An innate trait with a localized name and description, whose skillBonus gives a hero who has it
 * one point for every five levels.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class DivinityTrait extends Trait {
    @Override
    public int icon() {
        return 49;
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
    public boolean innate() {
        return true;
    }

    public static int skillBonus(Hero hero) {
        if (hero == null || !Trait.hasTrait(hero, DivinityTrait.class)) return 0;
        // This uses integer division, so level 14 gives 2 and levels below 5 give 0.
        return hero.lvl / 5;
    }
}
