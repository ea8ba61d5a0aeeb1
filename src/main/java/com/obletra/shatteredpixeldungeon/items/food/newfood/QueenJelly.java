/*
 * Food with 150 energy, without stackable set, that starts a Healing buff sized from max HP after
 * the normal food effect; value() returns thirty per item.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class QueenJelly extends NewFood {

    {
        image = 32;
        energy = 150.0F;
    }

    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);

        // One fortieth of HT, rounded and at least 1. For example, HT 100 gives 3, which becomes
        // setHeal(30, 0, 3).
        int heal = Math.max(1, Math.round(hero.HT / 40f));
        Buff.affect(hero, Healing.class).setHeal(heal * 10, 0, heal);
    }

    @Override
    public int value() {
        return 30 * quantity;
    }
}
