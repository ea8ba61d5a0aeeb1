/*
 * A large danmaku spell card. Its action adds 1.2 to the total delay and it draws with the heart
 * shot style. A hit blinds the target for three turns and shows a small particle burst. For each
 * defender it picks whichever of pierce or blunt damage that defender resists less.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * 心符「桃心飞镖」: 射程 5, 伤害 4-10, 延迟 1.2, 大弹幕。
 * 命中使目标失明 3 回合。每次攻击选择穿刺/钝击中更有效的类型。
 */
public class HeartSpellCard extends SpellCard {

    {
        image = 1;
    }

    @Override
    public String desc() {
        return danmakuDesc("1.2", 5, txt("effect"));
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                ctx.totalDelay += 1.2f;
            }
        };
    }

    @Override
    public DanmakuShotStyle shotStyle() {
        return DanmakuShotStyle.HEART;
    }

    @Override
    public boolean isBigShot() {
        return true;
    }

    @Override
    public void onHit(Char attacker, Char target, int damage) {
        // Blindness is applied first. The particle burst after it is optional and is skipped when
        // the target lacks a sprite or an emitter.
        Buff.affect(target, Blindness.class, 3f);
        
        // 失明时为目标添加特效
        if (target.sprite != null && target.sprite.emitter() != null) {
            target.sprite.emitter().burst(Speck.factory(11), 3);
        }
    }

    @Override
    public int minDamage() {
        // The maximum grows three times as fast as the minimum, so at level 1 damage runs from 5
        // to 13.
        return 4 + level();
    }

    @Override
    public int maxDamage() {
        return 10 + level() * 3;
    }

    @Override
    public int range() {
        return 5;
    }

    @Override
    public void updateDamageType(Char defender) {
        // 选择目标抗性更低的物理伤害类型
        double pierce = defender.getElementalResistance("PIERCE_TYPE");
        double blunt = defender.getElementalResistance("BLUNT_TYPE");
        // Ties go to blunt, because equal resistances fail the strict less-than test. For example,
        // pierce 0.2 and blunt 0.5 picks PIERCE_TYPE.
        currentDamageType = (pierce < blunt) ? "PIERCE_TYPE" : "BLUNT_TYPE";
    }
}
