/*
 * When an active trait's hero dodges a living adjacent enemy and is neither paralysed nor
 * magically asleep, the hero counterattacks with a melee attack. A sound plays and pop is called.
 * A flag blocks nested counters.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSleep;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.watabou.noosa.audio.Sample;

/**
 * 先见之明 - 闪避反击特性
 * 闪避相邻敌人的攻击时对其进行反击
 */
public class ForesightCounterTrait extends Trait implements CombatHook {

    /**
     * True only while performCounterAttack runs, so a dodge reported during the counterattack
     * cannot start another one.
     */
    private boolean countering = false;

    @Override
    public void onHeroDodge(Hero hero, Char enemy) {
        if (!isActive() || hero == null || enemy == null || !enemy.isAlive() || countering) return;

        // 麻痹或魔法睡眠时不触发反击
        if (hero.paralysed > 0 || hero.buff(MagicalSleep.class) != null) return;

        // 检查是否在相邻位置（反击范围）
        Level level = Dungeon.level;
        // Without a level, or when the enemy is not adjacent, no counter happens.
        if (level == null || !level.adjacent(hero.pos, enemy.pos)) return;

        performCounterAttack(hero, enemy);
    }

    /**
     * 对指定敌人执行反击
     */
    private void performCounterAttack(Hero hero, Char enemy) {
        countering = true;
        try {
            if (hero.sprite != null) pop(hero);

            Sample.INSTANCE.play("sounds/hit_slash.mp3");

            // 对敌人发动近战攻击
            hero.attack(enemy, 1f, 0, 1000f);

        } finally {
            // Runs in finally so the flag is cleared even if attack throws; otherwise every later
            // dodge would be ignored.
            countering = false;
        }
    }

    @Override
    public int icon() {
        return 18;
    }

}
