/*
 * A hook card with a fixed threshold. Each step reports how far along the path it is as a
 * percentage, and the card declares 50 as its threshold, displayed as 1/2.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * 半程 Hook: 当前弹幕飞到全程的 1/2 处触发。
 */
public class HalfTrackHookCard extends SpellCard {

    {
        image = 31;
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
    public HookParameterType getHookParameterType() { return HookParameterType.FIXED; }

    @Override
    public float getHookFixedThreshold() { return 50f; }

    @Override
    public String getHookFixedValueDisplay() { return "1/2"; }

    @Override
    public HookTrigger hookTrigger() {
        return HookTrigger.HALF;
    }

    @Override
    public Float evaluateCondition(CastContext ctx, int currentIndex, int totalSteps, boolean isBounce) {
        // Gives the percentage of the path done. Index 3 of 6 steps gives 50 and index 2 gives
        // about 33.3. When there are zero total steps it returns 0 instead of dividing by zero.
        return (totalSteps > 0) ? 100f * currentIndex / totalSteps : 0f;
    }
}
