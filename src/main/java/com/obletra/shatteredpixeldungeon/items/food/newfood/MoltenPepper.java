/*
 * Firebloom-seed berry with zero energy whose satisfy skips the parent hunger restore entirely. It
 * calls affectHunger with -10, then adds or extends WarmBelly by 3 and grants IceResistBuff for 3.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.IceResistBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class MoltenPepper extends DungeonBerry {

    {
        image = 49;
        energy = 0.0F;
    }

    @Override
    public void satisfy(Hero hero) {
        Hunger hunger = hero.buff(Hunger.class);
        // Applied only when the hero already has a Hunger buff; none is created here.
        if (hunger != null) {
            hunger.affectHunger(-10.0F);
        }

        WarmBelly belly = hero.buff(WarmBelly.class);
        // An existing WarmBelly is prolonged instead of being replaced; otherwise a new one is set
        // to 3.
        if (belly != null) {
            belly.prolong(3.0F);
        } else {
            Buff.affect(hero, WarmBelly.class).set(3.0F);
        }

        Buff.prolong(hero, IceResistBuff.class, 3.0F);
    }
}
