/*
 * Icecap-seed berry that restores hunger, then removes Burning and grants a FrostBarrier that
 * grows with dungeon depth.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FrostBarrier;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;

public class FrostPlum extends DungeonBerry {

    {
        image = 52;
    }

    /**
     * Three fifths of depth, truncated by integer division: depth 1 gives 0, depth 2 gives 1 and
     * depth 10 gives 6. The max keeps the result from going negative.
     */
    public static int frostShieldAmount(int depth) {
        return Math.max(0, (3 * depth) / 5);
    }

    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);

        Buff.detach(hero, Burning.class);

        int shieldAmount = frostShieldAmount(Dungeon.depth);
        // No barrier is applied when the amount is zero, as on depth 1.
        if (shieldAmount > 0) {
            FrostBarrier.affect(hero, shieldAmount);
        }
    }
}
