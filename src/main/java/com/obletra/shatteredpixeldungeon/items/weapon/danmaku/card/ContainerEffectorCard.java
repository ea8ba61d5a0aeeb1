/*
 * Wraps up to two effector cards. When cast, it runs the first card's action and then the second's
 * on the same cast context, so their changes compound in that order. Both nested cards and the
 * expanded flag are saved and restored with the item, and the card does not stack.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.watabou.utils.Bundle;

/**
 * 容器效果器: 包裹 2 张效果器, 依次执行。
 * 结构嵌套: ContainerEffector → EffectorA + EffectorB
 */
public class ContainerEffectorCard extends SpellCard {

    /**
     * Either slot may be empty. An empty slot, or a card whose getAction returns null, is skipped.
     */
    public SpellCard nestedEffector1 = null;
    public SpellCard nestedEffector2 = null;
    public boolean expanded = false;

    {
        image = 54;
        stackable = false;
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
                // 执行第一个嵌套效果器
                if (nestedEffector1 != null && nestedEffector1.getAction() != null) {
                    // getAction is called once for the null test and again here, so each nested
                    // card must return a usable action on every call.
                    nestedEffector1.getAction().execute(ctx);
                }
                // This runs after the first slot, so it sees the context as the first effector
                // left it. For example, a fan effector in each slot gives nine times the
                // projectiles at a quarter of the damage.
                if (nestedEffector2 != null && nestedEffector2.getAction() != null) {
                    nestedEffector2.getAction().execute(ctx);
                }
            }
        };
    }

    /**
     * Unlike the condition effector, this card reports itself as an effector.
     */
    @Override
    public boolean isEffector() {
        return true;
    }

    @Override
    public boolean needsParameter() {
        return false;
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        expanded = bundle.getBoolean("expanded");
        // A key that was never stored leaves the slot at its current value, which is null on a
        // newly made card.
        if (bundle.contains("nestedEffector1"))
            nestedEffector1 = (SpellCard) bundle.get("nestedEffector1");
        if (bundle.contains("nestedEffector2"))
            nestedEffector2 = (SpellCard) bundle.get("nestedEffector2");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("expanded", expanded);
        if (nestedEffector1 != null)
            bundle.put("nestedEffector1", nestedEffector1);
        if (nestedEffector2 != null)
            bundle.put("nestedEffector2", nestedEffector2);
    }
}
