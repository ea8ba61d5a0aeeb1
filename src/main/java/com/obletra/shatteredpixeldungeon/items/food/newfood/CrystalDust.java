/*
 * Berry that restores hunger through DungeonBerry, then adds 6 shield to the hero's Barrier buff,
 * which Buff.affect creates when it is absent.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class CrystalDust extends DungeonBerry {

    {
        image = 60;
    }

    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);
        Buff.affect(hero, Barrier.class).incShield(6);
    }
}
