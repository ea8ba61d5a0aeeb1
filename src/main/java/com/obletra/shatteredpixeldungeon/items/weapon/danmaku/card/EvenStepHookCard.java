/*
 * A hook card that fires on every even step index. Its action is empty and it declares no hook
 * parameter, so only hookTrigger and evaluateCondition matter.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * 偶数步 Hook: 当前序号为偶数时触发。
 */
public class EvenStepHookCard extends SpellCard {

    {
        image = 35;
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
    public HookTrigger hookTrigger() {
        return HookTrigger.EVEN_STEP;
    }

    @Override
    public Float evaluateCondition(CastContext ctx, int currentIndex, int totalSteps, boolean isBounce) {
        // The step total and the bounce flag are ignored. On a five-step path, steps 0, 2 and 4
        // score 1 and steps 1 and 3 score 0.
        return (currentIndex % 2 == 0) ? 1f : 0f;
    }
}
