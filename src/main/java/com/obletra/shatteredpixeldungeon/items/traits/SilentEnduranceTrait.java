/*
 * Reduces incoming damage in steps as the hero loses health. Every full 10% of max HP missing cuts
 * 5% off the hit, up to 35%, and any damage saved is shown over the hero.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class SilentEnduranceTrait extends Trait implements CombatHook {

    private static final float STEP_HP_RATIO = 0.10f;
    private static final float STEP_REDUCTION = 0.05f;
    private static final float MAX_REDUCTION = 0.35f;
    private static final float MIN_LOST_RATIO = 0.05f;

    @Override
    public int icon() {
        return 34;
    }

    @Override
    public int modifyDamageTaken(Hero hero, Object src, int incomingDamage) {
        if (!isActive() || hero == null || incomingDamage <= 0 || hero.HT <= 0) {
            return incomingDamage;
        }

        float lostRatio = 1f - ((float) hero.HP / (float) hero.HT);
        if (lostRatio <= MIN_LOST_RATIO) {
            return incomingDamage;
        }

        // Steps count whole tenths of HP lost. For example, HP 35 of 100 means 0.65 lost, which is
        // 6 steps and 30% off. The 35% cap is reached at 70% lost, and anything under 10% lost
        // gives zero and returns below.
        float reduction = Math.min(MAX_REDUCTION, STEP_REDUCTION * (int) (lostRatio / STEP_HP_RATIO));
        if (reduction <= 0f) {
            return incomingDamage;
        }

        // A hit of 10 at 30% off becomes 7, and 3 is shown as mitigated. A hit never drops below
        // 1.
        int finalDamage = Math.max(1, Math.round(incomingDamage * (1f - reduction)));
        int mitigated = incomingDamage - finalDamage;
        if (mitigated > 0 && hero.sprite != null) {
            popThrottled(hero);
            hero.sprite.showStatus(0x00FF00, Messages.get(SilentEnduranceTrait.this, "mitigated_status", mitigated));
        }
        return finalDamage;
    }
}
