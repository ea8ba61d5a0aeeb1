/*
 * A hook card that fires on steps reached through a bounce. Its action leaves the cast context
 * unchanged, and the engine queries it through hookTrigger and evaluateCondition.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * 反弹 Hook: 弹幕发生反弹后触发。
 */
public class EchoBounceHookCard extends SpellCard {

    {
        image = 36;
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
    public HookTrigger hookTrigger() {
        return HookTrigger.ECHO_BOUNCE;
    }

    @Override
    public Float evaluateCondition(CastContext ctx, int currentIndex, int totalSteps, boolean isBounce) {
        // Only the bounce flag counts and the step index and total are ignored, so every bounced
        // step scores 1 and every other step scores 0.
        return isBounce ? 1f : 0f;
    }
}
