/*
 * An effector that splits a shot into a fan. Its action triples the projectile count and halves
 * the damage multiplier. The split angles come from an annotation card, or fall back to three
 * fixed directions, and each child is scaled to half.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * 散射效果器: 粒子数 *3, 伤害 *0.5。
 */
public class FanEffectorCard extends SpellCard {

    {
        image = 45;
    }

    @Override
    public String desc() {
        return moduleDesc(txt("effect"));
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // These lines multiply rather than set, so repeated effects stack. A context
                // firing 2 projectiles at a multiplier of 1 leaves with 6 projectiles at 0.5.
                ctx.projectilesToFire *= 3;
                ctx.damageMultiplier *= 0.5f;
            }
        };
    }

    @Override
    public boolean needsParameter() {
        return true;
    }

    @Override
    public double[] getSplitAngles(SpellCard annotationCard) {
        double[] angles = (annotationCard != null) ? annotationCard.hookAngles() : null;
        // When there is no annotation card, or its hookAngles returns null, this uses minus 45, 0
        // and plus 45 degrees expressed in radians.
        return angles != null ? angles : new double[]{-Math.PI / 4, 0, Math.PI / 4};
    }

    @Override
    public float splitChildScale() {
        return 0.5f;
    }
}
