package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class Impact implements WeaponType {

    // Debuffs that may be applied when the target is next to a blocking cell.
    private static final Class<? extends FlavourBuff>[] DEBUFFS = new Class[] {
            Cripple.class,
            Vertigo.class,
            Slow.class,
    };

    /**
     * Return the X offset in the range [-1,1] for a given global-cell delta.
     *
     * For a neighbouring cell, delta is: -width-1, -width, -width+1,
     * -1, +1, width-1, width, width+1.
     *
     * This maps those deltas to X offsets: -1 (left), 0 (center/up/down), +1 (right).
     */
    private static int wrapDeltaX(int delta, int width) {
        // Example with width 10: delta -11 gives 0 - 1 = -1, delta 10 gives 1 - 1 = 0, and delta
        // -9 gives 2 - 1 = +1. The extra + width keeps negative deltas from giving a negative
        // remainder.
        return ((delta + width + 1) % width + width) % width - 1;
    }

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (attacker != null && defender != null && Dungeon.level != null) {
            int chosen = -1;
            int pos = defender.pos;

            // iterate neighbours and use the first adjacent cell that is not open space (walls/pillars).
            for (int delta : PathFinder.NEIGHBOURS8) {
                int cell = pos + delta;
                // Only the first non-open neighbour in NEIGHBOURS8 order counts. The loop returns
                // after it whether or not the debuff rolls, so there is at most one 50% roll per
                // hit.
                if (cell >= 0 && cell < Dungeon.level.length() && !Dungeon.level.openSpace[cell]) {
                    if (Random.Float() <= 0.5f) {
                        // apply a random debuff from list, default 2 turns
                        int i = Random.Int(DEBUFFS.length);
                        Buff.prolong(defender, DEBUFFS[i], 2f);
                        chosen = i;
                    }

                    if (chosen >= 0) {
                        // The effect is shown only when a debuff was actually applied.
                        if (WeaponTypeFx.visible(attacker, defender)) {
                            int width = Dungeon.level.width();
                            int xOff = wrapDeltaX(delta, width); // [-1..1]
                            // Example with width 10: delta -11 and xOff -1 give (-11 + 1) / 10 =
                            // -1.
                            int yOff = (delta - xOff) / width;         // [-1..1]

                            new PassiveFx(attacker, defender, PassiveFx.Mode.IMPACT)
                                    .impact(xOff, yOff, chosen)
                                    .start();
                        }
                    }

                    return;
                }
            }
        }
    }
}
