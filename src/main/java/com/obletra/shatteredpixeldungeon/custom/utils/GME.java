package com.obletra.shatteredpixeldungeon.custom.utils;

import com.watabou.utils.Random;

/** Shared utility methods. */
public class GME {
    /** Rounds a float to an int, rounding up with a chance equal to its fractional part.
     *
     * @param healAmount - the value to round.
     * @return int
     */
    public static int accurateRound(float healAmount){
        float ceilRoll = Random.Float();
        int healAmountInt = (int) healAmount;
        float remainder = healAmount - healAmountInt;
        // Example: 2.3 has remainder 0.3, so it returns 3 when the roll falls below 0.3, else 2.
        if (ceilRoll < remainder) return (int) (healAmount + 1);
        return healAmountInt;
    }
}
