/*
 * Stormvine-seed berry that restores hunger through DungeonBerry, then grants FlightBuff with
 * duration 10 via Buff.prolong.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FlightBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class CloudGrape extends DungeonBerry {

    {
        image = 53;
    }

    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);
        Buff.prolong(hero, FlightBuff.class, 10f);
    }
}
