/*
 * An effector card for a counterclockwise right-angle turn. Its action leaves the cast context
 * unchanged and it declares that it takes no parameter. It differs from the clockwise card only in
 * its image index and class.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * 逆时针直角转向效果器。
 */
public class CCWRightAngleEffectorCard extends SpellCard {

    {
        image = 47;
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
