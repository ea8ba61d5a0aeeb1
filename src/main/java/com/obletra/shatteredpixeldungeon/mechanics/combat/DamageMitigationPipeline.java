/*
 * Runs one hit's damage through shields, a frost barrier, extra HP and HP-loss hooks, then
 * subtracts what is left from the character's HP and enforces a hook-supplied minimum.
 * applyMitigationAndHpLoss changes the character's buffs, extraHP and HP in that order. It returns
 * a MitigationResult that records the amounts from the steps in between.
 */
package com.obletra.shatteredpixeldungeon.mechanics.combat;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.CrochetBloodLock;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FrostBarrier;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;

public final class DamageMitigationPipeline {

    public static final class MitigationResult {
        public final int remainingDmg;
        public final int shielded;
        public final int extraLost;
        public final int hpBeforeLoss;
        public final int minHP;

        public MitigationResult(int remainingDmg, int shielded, int extraLost, int hpBeforeLoss, int minHP) {
            this.remainingDmg = remainingDmg;
            this.shielded = shielded;
            this.extraLost = extraLost;
            this.hpBeforeLoss = hpBeforeLoss;
            this.minHP = minHP;
        }
    }

    // Applies shields/extra HP/minHP and writes HP.
    public static MitigationResult applyMitigationAndHpLoss(Char ch, Object src, int dmg) {
        FrostBarrier frostBarrier = ch.buff(FrostBarrier.class);
        int shielded;

        // Hunger damage skips every shield and the frost barrier, and shielded carries the full
        // dmg onward. Otherwise shielded carries the damage still to be dealt: each ShieldBuff's
        // absorbDamage result replaces it in turn, and the loop stops once it reaches zero.
        if (!(src instanceof Hunger)) {
            shielded = GameHooks.triggerShieldAbsorption(ch, src, dmg);
            for (ShieldBuff s : ch.buffs(ShieldBuff.class)) {
                shielded = s.absorbDamage(shielded);
                if (shielded == 0) {
                    break;
                }
            }
            if (shielded > 0 && frostBarrier != null) {
                shielded = frostBarrier.absorbDamage(shielded, src);
            }
        } else {
            shielded = dmg;
        }

        // This is dmg minus what passed the shields. Only this part, and only when it is positive,
        // is handed to the frost barrier's reflectChill.
        int remainingDmg = dmg - shielded;
        if (frostBarrier != null && remainingDmg > 0) {
            frostBarrier.reflectChill(remainingDmg, src);
        }

        int spilloverDmg = GameHooks.triggerFinalDamage(ch, src, shielded);
        int extraLost = 0;
        // Extra HP soaks spillover before real HP does. With spillover 8 and extraHP 5, all 5
        // extra HP are lost and 3 remains.
        if (spilloverDmg > 0 && ch.extraHP > 0) {
            extraLost = Math.min(spilloverDmg, ch.extraHP);
            ch.reduceExtraHP(extraLost);
            spilloverDmg -= extraLost;
        }

        spilloverDmg = ch.applyCapHPLoss(GameHooks.triggerModifyHPDamage(ch, src, spilloverDmg), src);
        int hpBeforeLoss = ch.HP;
        ch.HP -= spilloverDmg;

        int minHP = GameHooks.triggerMinHP(ch);
        // A character already at zero HP or below before this hit is not lifted. With HP 10, a
        // loss of 15 and minHP 1, HP ends at 1 instead of -5.
        if (minHP > 0 && hpBeforeLoss > 0 && ch.HP < minHP) {
            ch.HP = minHP;
            CrochetBloodLock lock = ch.buff(CrochetBloodLock.class);
            if (lock != null) {
                lock.triggerLethalSaveFx();
            }
        }

        // The remainingDmg field receives the HP loss actually subtracted, and the shielded field
        // receives dmg minus the passthrough amount.
        return new MitigationResult(spilloverDmg, remainingDmg, extraLost, hpBeforeLoss, minHP);
    }
}
