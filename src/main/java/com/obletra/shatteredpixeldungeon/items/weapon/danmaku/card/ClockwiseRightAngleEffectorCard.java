/*
 * An effector card for a clockwise right-angle turn. Its action leaves the cast context unchanged
 * and it declares that it takes no parameter. It differs from the counterclockwise card only in
 * its image index and class.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * 顺时针直角转向效果器。
 */
public class ClockwiseRightAngleEffectorCard extends SpellCard {

    {
        image = 46;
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
    public boolean needsParameter() {
        return false;
    }
}
