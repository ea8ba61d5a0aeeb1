/*
 * Blindweed-seed berry that restores hunger through DungeonBerry, then grants LunarVision with
 * duration 6 via Buff.prolong.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.LunarVision;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class MoonLemon extends DungeonBerry {

    {
        image = 59;
    }

    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);
        Buff.prolong(hero, LunarVision.class, 6f);
    }
}
