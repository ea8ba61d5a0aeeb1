/*
 * Holds the settings of a conditional effector and saves them with the item: an operator code, a
 * target value, a condition hook card and one nested effector card. Its own action leaves the cast
 * context unchanged. It is marked non-stackable, so copies holding different nested cards never
 * merge into one stack.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.watabou.utils.Bundle;

/**
 * 条件效果器: 保存条件 Hook 与嵌套效果器。
 */
public class ConditionEffectorCard extends SpellCard {

    /**
     * The operator and the comparison target are stored as plain ints, and this class only saves
     * and restores them.
     */
    public int operatorType = 0;
    public int targetValue = 0;
    /**
     * Either nested card may be null. Each is written to the bundle only when it is set and read
     * back only when its key exists, so an absent key leaves the field as it was.
     */
    public SpellCard conditionHook = null;
    public SpellCard nestedEffector = null;
    public boolean expanded = false;

    {
        image = 52;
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
            }
        };
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        operatorType = bundle.getInt("operatorType");
        targetValue = bundle.getInt("targetValue");
        expanded = bundle.getBoolean("expanded");
        if (bundle.contains("conditionHook"))
            conditionHook = (SpellCard) bundle.get("conditionHook");
        if (bundle.contains("nestedEffector"))
            nestedEffector = (SpellCard) bundle.get("nestedEffector");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("operatorType", operatorType);
        bundle.put("targetValue", targetValue);
        bundle.put("expanded", expanded);
        if (conditionHook != null)
            bundle.put("conditionHook", conditionHook);
        if (nestedEffector != null)
            bundle.put("nestedEffector", nestedEffector);
    }
}
