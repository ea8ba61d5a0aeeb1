/*
 * Earthroot-seed berry that restores hunger through DungeonBerry, then grants DisplacementImmunity
 * with duration 10 via Buff.prolong.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DisplacementImmunity;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class LeylineChestnut extends DungeonBerry {

    {
        image = 56;
    }

    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);
        Buff.prolong(hero, DisplacementImmunity.class, 10f);
    }
}
