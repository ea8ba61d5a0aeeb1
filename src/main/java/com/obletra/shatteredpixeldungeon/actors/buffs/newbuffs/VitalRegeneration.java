/*
 * Heals the target over time from a pool of healing points. set() grows the pool, and act() spends
 * it each turn at a rate tied to max HP until the pool runs out. A fractional carry keeps
 * fractional rates exact, and maxPool records the largest pool so the icon can show how much has
 * been used.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class VitalRegeneration extends Buff {

    private int healingLeft;
    private int maxPool;
    private float partialHeal;

    {
        type = buffType.POSITIVE;
        announced = true;
        actPriority = -1;
    }

    /**
     * Never shrinks the pool: set(5) on a pool of 12 leaves 12. maxPool follows the largest pool
     * seen, which is the base for iconFadePercent.
     */
    public void set(int amount) {
        healingLeft = Math.max(healingLeft, amount);
        maxPool = Math.max(maxPool, healingLeft);
    }

    /**
     * 5% of HT, but never below 1, and 0 with no target or no HT. For HT 30 this gives 1.5 per
     * turn.
     */
    public float ratePerTurn() {
        return target == null || target.HT <= 0 ? 0 : Math.max(1f, target.HT * 0.05f);
    }

    @Override
    public boolean act() {
        if (target == null || !target.isAlive()) {
            detach();
            return true;
        }

        if (target.HP < target.HT && healingLeft > 0) {
            // The fraction carries over between turns: with a rate of 1.5, the first turn heals 1
            // and keeps 0.5, and the second turn heals 2.
            float amount = ratePerTurn() + partialHeal;
            int wholeAmount = (int) Math.floor(amount);
            partialHeal = amount - wholeAmount;

            // Capped by both the pool and the missing HP. At full HP nothing heals, the pool is
            // kept, and the buff simply waits.
            int healAmount = Math.min(wholeAmount, Math.min(healingLeft, target.HT - target.HP));
            if (healAmount > 0) {
                int healed = GameHooks.triggerHealing(target, healAmount);
                if (healed > 0) {
                    target.HP = Math.min(target.HT, target.HP + healed);
                    target.sprite.showStatusWithIcon(0x00FF00, Integer.toString(healed),
                            FloatingText.HEALING);
                }
                // The pool drops by the amount asked for, not by what the healing hook returned.
                healingLeft -= healAmount;
                if (target.HP >= target.HT && target instanceof Hero) {
                    ((Hero) target).resting = false;
                }
            }
        }

        if (healingLeft <= 0) {
            if (target instanceof Hero) {
                ((Hero) target).resting = false;
            }
            detach();
            return true;
        }

        spend(TICK);
        return true;
    }

    @Override
    public int icon() {
        return 44;
    }

    @Override
    public float iconFadePercent() {
        if (maxPool <= 0) return 0;
        // The share of the largest pool already used up.
        return Math.max(0, (maxPool - healingLeft) / (float) maxPool);
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString(healingLeft);
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 26);
    }

    @Override
    public String desc() {
        int heal = target != null ? Interpolation.percentOfMax(target.HT, 0.05f, 1) : 1;
        return Messages.get(this, "desc", heal, healingLeft);
    }

    private static final String HEALING_LEFT = "left";
    private static final String MAX_POOL = "max_pool";
    private static final String PARTIAL_HEAL = "partial";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(HEALING_LEFT, healingLeft);
        bundle.put(MAX_POOL, maxPool);
        bundle.put(PARTIAL_HEAL, partialHeal);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        healingLeft = bundle.getInt(HEALING_LEFT);
        maxPool = bundle.getInt(MAX_POOL);
        // Saves with no positive max_pool fall back to the current pool, so the fade starts at
        // zero.
        if (maxPool <= 0) maxPool = healingLeft;
        partialHeal = bundle.getFloat(PARTIAL_HEAL);
    }
}
