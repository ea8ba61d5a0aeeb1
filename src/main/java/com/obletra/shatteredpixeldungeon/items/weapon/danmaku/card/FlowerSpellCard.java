/*
 * A danmaku spell card whose action adds 1.0 to the cast's total delay. It draws with the flower
 * shot style, roots any target it hits for one turn, and has a fixed range of 5. Its damage scales
 * with the card's level.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * 花符「花之名所」: 射程 5, 伤害 3-8, 延迟 1.0。
 * 命中后使目标定身 1 回合。
 */
public class FlowerSpellCard extends SpellCard {

    {
        image = 5;
    }

    @Override
    public String desc() {
        return danmakuDesc("1.0", 5, txt("effect"));
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // This adds to the shared total rather than setting it, so the delays of several
                // cards in one cast sum.
                ctx.totalDelay += 1.0f;
            }
        };
    }

    @Override
    public DanmakuShotStyle shotStyle() {
        return DanmakuShotStyle.FLOWER;
    }

    @Override
    public void onHit(Char attacker, Char target, int damage) {
        // Roots are applied on every hit, whatever damage was dealt.
        Buff.affect(target, Roots.class, 1f);
    }

    @Override
    public int minDamage() {
        // The minimum rises by 1 per level and the maximum by 2, so at level 2 damage runs from 5
        // to 12.
        return 3 + level();
    }

    @Override
    public int maxDamage() {
        return 8 + level() * 2;
    }

    @Override
    public int range() {
        return 5;
    }
}
