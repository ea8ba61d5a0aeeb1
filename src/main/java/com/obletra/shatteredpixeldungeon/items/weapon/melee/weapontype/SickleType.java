/*
 * Sickle weapon behaviour that counts hits in a row on the same target and acts on every third
 * one. If the target's bleed, halved and rounded, is positive, harvestHalf is called on that
 * bleed; otherwise a new bleed scaled from effectValue is applied. The sound and SickleFx play
 * only when visible.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import combat.EffectOnlyDamage;
import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SickleFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.watabou.noosa.audio.Sample;

public class SickleType implements WeaponType{

    private int count = 0;
    /**
     * id of the last enemy hit; hitting a different enemy resets the count, so the three hits must
     * land on one target in a row.
     */
    private int lastTarget = -1;
    @Override
    public final float damageMag(int effectValue) {
        return EffectOnlyDamage.calcDamageMag(this, effectValue);
    }

    @Override
    public void triggerEffect(Char attacker, Char enemy, int effectValue) {
        if (attacker == null || enemy == null || !enemy.isAlive()) return;
        if (enemy.id() != lastTarget){
            lastTarget = enemy.id();
            count = 0;
        }
        count++;
        // The first two hits only count; the third resets to zero and fires, so the hits A, A, B,
        // B, B fire once, on the fifth.
        if (count < 3) return;
        count = 0;
        boolean ok = false;
        Bleeding bleeding = enemy.buff(Bleeding.class);
        if (bleeding != null){
            // A level of 1 gives round(0.5) = 1 and qualifies; a level that halves to under 0.5
            // rounds to 0 and takes the new-bleed branch.
            int bleedValue = Math.round(bleeding.level() / 2.0f);
            if (bleedValue > 0){
                ok = true;
            }
        }
        boolean allowed = WeaponTypeFx.visible(attacker, enemy);
        SickleFx sickleFx = null;
        if (allowed){
            // ok tells SickleFx which variant to show; the effect starts only after the bleed has
            // been changed.
            sickleFx = new SickleFx(attacker, enemy, ok);
        }
        if (ok){
            if (allowed) Sample.INSTANCE.play("sounds/hit_strong.mp3", 1f, 1.2f);
            bleeding.harvestHalf();
        } else {
            if (allowed) Sample.INSTANCE.play("sounds/hit_slash.mp3", 1f, 1.3f);
            // 给目标添加流血
            Buff.affect(enemy, Bleeding.class).set(
                    Interpolation.amountFor(effectValue, 0.3f, 1)
            );
        }
        if (sickleFx != null){
            sickleFx.start();
        }
    }
}
