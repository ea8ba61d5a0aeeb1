/*
 * When this trait is active and the hero kills an enemy with a gun or a missile, the hero gets a
 * RapidReactionBuff, a sound plays and pop is called on the hero. The buff then adds a multiplier
 * to its own target's stats until it runs out.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

/**
 * 终结射击：枪械或导弹击杀时触发
 * 获得短暂的快速反应效果
 */
public class FinishingShotTrait extends Trait implements CombatHook {

    @Override
    public void onEnemyKilled(Hero hero, Char target, Object source, GameHooks.KillSource killSource) {
        // An inactive trait or a null hero returns before any buff is applied.
        if (!isActive() || hero == null) return;

        // 只在枪械或导弹击杀时触发
        if (killSource != GameHooks.KillSource.HERO_GUN &&
            killSource != GameHooks.KillSource.HERO_MISSILE) {
            return;
        }

        // Gives or extends RapidReactionBuff on the hero with a duration of 2.
        Buff.prolong(hero, RapidReactionBuff.class, 2);
        // pop is skipped when the hero has no sprite.
        if (hero.sprite != null) pop(hero);

        // 播放音效
        Sample.INSTANCE.play("sounds/alert.mp3");
    }

    @Override
    public int icon() {
        return 22;
    }

    public static class RapidReactionBuff extends FlavourBuff implements StatProvider {

        @Override
        public void contributeStats(Char target, StatType stat, StatAccumulator result) {
            // Adds a multiplier of 2 only to ACTION_TIME_SCALE, and only when the queried
            // character is this buff's own target. Any other stat or character gets nothing.
            if (stat == StatType.ACTION_TIME_SCALE) {
                if (target == this.target) {
                    result.addMultiplier(this, "RapidReaction", 2);
                }
            }
        }

        @Override
        public int icon() {
            return 41;
        }

        @Override
        public void tintIcon(Image icon) {
            // Uses index 41, the same value icon() returns.
            NewBuffsSpriteSheet.applyIcon(icon, 41);
        }

    }
}
