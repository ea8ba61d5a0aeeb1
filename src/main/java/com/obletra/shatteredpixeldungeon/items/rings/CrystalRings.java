/*
 * Makes crystal rings: create rerolls random rings until the active challenges allow one, then
 * convert gives it a weighted level and makes it uncursed, identified and crystal, and clears its
 * bones flag.
 */
package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.crystal.CrystalCraft;
import com.watabou.utils.Random;

public final class CrystalRings {

    /**
     * Odds for levels 1, 2 and 3, in order.
     */
    public static final float[] LEVEL_WEIGHTS = { 60f, 30f, 10f };

    public static Ring convert(Ring ring, int level) {
        ring.level(level);
        ring.cursed = false;
        ring.cursedKnown = true;
        ring.levelKnown = true;
        ring.makeCrystal(new CrystalCraft(1500f));
        ring.bones = false;
        ring.identify(false);
        return ring;
    }

    public static Ring create() {
        Ring ring;
        do {
            ring = (Ring) Generator.randomUsingDefaults(Generator.Category.RING);
        } while (Challenges.isItemBlocked(ring));
        return convert(ring, rollLevel());
    }

    public static int levelForRoll(float roll) {
        float total = 0f;
        for (float weight : LEVEL_WEIGHTS) {
            total += weight;
        }

        // A roll of 0.95 scales to 95, and the cumulative bounds 60, 90 and 100 place it at index
        // 2, which is level 3.
        float value = roll * total;
        float cumulative = 0f;
        for (int i = 0; i < LEVEL_WEIGHTS.length; i++) {
            cumulative += LEVEL_WEIGHTS[i];
            if (value < cumulative) {
                return i + 1;
            }
        }
        // Reached only if the value is not below the total, such as a roll of 1.
        return LEVEL_WEIGHTS.length;
    }

    public static int rollLevel() {
        return levelForRoll(Random.Float());
    }
}
