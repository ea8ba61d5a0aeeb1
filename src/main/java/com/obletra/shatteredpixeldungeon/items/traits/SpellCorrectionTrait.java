/*
 * Makes the next spell a guaranteed crit after a wand cast that hits nothing. onWandHit notes that
 * the current zap hit a target, onWandCast reads and clears that note and primes the crit if it is
 * not already primed, and modifySpellDamage spends the primed crit. Only the primed crit is saved;
 * the per-zap hit flag is not.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

public class SpellCorrectionTrait extends Trait implements CombatHook, WandHook {

    private boolean guaranteedCrit = false;
    /**
     * Per-zap flag; onWandHit must set it before onWandCast runs for the same zap, or the cast
     * counts as a miss.
     */
    private boolean wandHitTarget = false;

    @Override
    public String traitDesc() {
        String desc = Messages.get(this, "desc");
        if (guaranteedCrit) desc += "\n" + Messages.get(this, "crit_ready");
        return desc;
    }

    @Override
    public int icon() {
        return 25;
    }

    @Override
    public void onWandHit(Hero hero, Wand wand, Char shotHit, int wandLevel) {
        if (isActive() && hero != null) {
            wandHitTarget = true;
        }
    }

    @Override
    public void onWandCast(Hero hero, Wand wand) {
        if (!isActive() || hero == null) return;
        // A cast that hit nothing primes a guaranteed crit for the next spell.
        if (!wandHitTarget && !guaranteedCrit) {
            guaranteedCrit = true;
            if (hero.sprite != null) {
                pop(hero);
            }
        }
        // Cleared after every cast so a hit on one zap never carries over to the next.
        wandHitTarget = false;
    }

    @Override
    public int modifySpellDamage(Hero hero, Wand wand, Char target, int damage) {
        if (isActive() && guaranteedCrit) {
            guaranteedCrit = false;
            if (hero.sprite != null) {
                pop(hero);
            }
            Sample.INSTANCE.play("sounds/hit_magic.mp3");
            GameHooks.triggerHeroCrit(hero, target);
            // Crit damage is 1.5x rounded: 7 becomes round(10.5) = 11.
            return Math.round(damage * 1.5f);
        }
        return damage;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("guaranteed_crit", guaranteedCrit);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Bundles without the key leave the crit unprimed.
        if (bundle.contains("guaranteed_crit")) {
            guaranteedCrit = bundle.getBoolean("guaranteed_crit");
        }
    }
}
