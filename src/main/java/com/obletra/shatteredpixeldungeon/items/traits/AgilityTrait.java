/*
 * Adds a flat evasion bonus for the hero when STR is above the average strength requirement of the
 * worn armor and inner armor. The bonus is capped at the accumulator's base value. For example,
 * with requirements 13 and 15 the average is 14; STR 17 gives a surplus of 3, which adds 3 when
 * the base is 5 and only 2 when the base is 2.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;

public class AgilityTrait extends Trait implements StatProvider {

    @Override
    public void contributeStats(Char ch, StatType stat, StatAccumulator acc) {
        if (stat != StatType.EVASION || !isActive() || !(ch instanceof Hero)) {
            return;
        }
        Hero hero = (Hero) ch;
        if (hero.belongings == null) {
            return;
        }

        float baseBonus = acc.baseValue();
        // No bonus is added when the base evasion is zero or negative.
        if (baseBonus <= 0f) {
            return;
        }

        float strReqSum = 0f;
        int count = 0;
        if (hero.belongings.armor() != null) {
            strReqSum += hero.belongings.armor().STRReq();
            count++;
        }
        if (hero.belongings.innerArmor() != null) {
            strReqSum += hero.belongings.innerArmor().STRReq();
            count++;
        }
        // With neither armor slot filled there is no average, and so no bonus.
        if (count == 0) {
            return;
        }

        float avgStrReq = strReqSum / count;
        float surplus = hero.STR() - avgStrReq;
        if (surplus > 0f) {
            acc.addFlat(this, "Agility",
                    Math.min(surplus, baseBonus));
        }
    }

    @Override
    public int icon() {
        return 10;
    }
}
