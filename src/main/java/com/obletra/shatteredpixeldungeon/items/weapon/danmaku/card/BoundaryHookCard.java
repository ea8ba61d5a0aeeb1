/*
 * A hook card that fires only on the last step of a shot's path, and only when that step was not
 * reached by a bounce. Its action leaves the cast context unchanged, and it takes no hook
 * parameter, so hookTrigger and evaluateCondition carry all of its behaviour.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * 边界检测 Hook: 到达最后一步且未发生反弹时触发。
 * trigger=BOUNDARY。
 */
public class BoundaryHookCard extends SpellCard {

    {
        image = 33;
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
    public HookParameterType getHookParameterType() { return HookParameterType.NONE; }

    @Override
    public HookTrigger hookTrigger() { return HookTrigger.BOUNDARY; }

    @Override
    public Float evaluateCondition(CastContext ctx, int currentIndex, int totalSteps, boolean isBounce) {
        // The result works as a pass flag of 1 or 0. With totalSteps 6, index 5 and no bounce it
        // gives 1. Index 5 after a bounce gives 0, and so does index 4.
        return (currentIndex == totalSteps - 1 && !isBounce) ? 1f : 0f;
    }
}
