/*
 * Rewards casting wands while invisible. An active trait keeps wand casts from dispelling
 * invisibility and multiplies spell damage by 1.35 while hero.invisible is above zero.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;

public class CovertCastingTrait extends Trait implements WandHook {
    @Override
    public int icon() {
        return 29;
    }

    @Override
    public boolean preventInvisDispelOnWandCast(Hero hero, Wand wand) {
        return isActive() && hero != null && hero.invisible > 0;
    }

    @Override
    public int modifySpellDamage(Hero hero, Wand wand, Char target, int dmg) {
        if (!isActive() || hero == null) return dmg;
        // While invisible, spells deal extra damage.
        if (hero.invisible > 0) {
            if (hero.sprite != null) {
                popThrottled(hero);
            }
            // The result is rounded to the nearest integer, so 20 becomes 27 and 3 becomes 4
            // (4.05).
            return Math.round(dmg * 1.35f);
        }
        return dmg;
    }
}
