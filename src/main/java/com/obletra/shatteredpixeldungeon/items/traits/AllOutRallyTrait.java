/*
 * A kill whose source is not OTHER, or any hero critical hit, starts a rally. The rally gives
 * every living allied mob on the level an AllOutRallyBuff for 3 turns, with a status text and a
 * flame burst. While this trait is active, a character carrying that buff gets a 1.4 multiplier on
 * its ACTION_TIME_SCALE stat. The hero pop and the sound play only when at least one ally got the
 * buff.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

public class AllOutRallyTrait extends Trait implements CombatHook, StatProvider {

    /**
     * Carries no state of its own; its presence on a character is what contributeStats checks for.
     */
    public static class AllOutRallyBuff extends FlavourBuff {
        // Temporary buff placed on allies by a rally.
        @Override
        public int icon() {
            return 40;
        }

        @Override
        public void tintIcon(Image icon) {
            NewBuffsSpriteSheet.applyIcon(icon, 40);
        }
    }

    @Override
    public void onEnemyKilled(Hero hero, Char victim, Object source, GameHooks.KillSource killSource) {
        // Kills reported with KillSource.OTHER never start a rally.
        if (!isActive() || killSource == GameHooks.KillSource.OTHER) {
            return;
        }
        triggerRally();
    }

    @Override
    public void onHeroCrit(Hero hero, Char target) {
        if (!isActive()) {
            return;
        }
        triggerRally();
    }

    @Override
    public void contributeStats(Char ch, StatType stat, StatAccumulator acc) {
        // Characters under the rally buff act faster.
        if (stat != StatType.ACTION_TIME_SCALE || !isActive() || ch == null) {
            return;
        }
        AllOutRallyBuff buff = ch.buff(AllOutRallyBuff.class);
        if (buff != null) {
            // The buff instance, not the trait, is passed as the multiplier's source.
            acc.addMultiplier(buff, "AllOutRally", 1.4f);
        }
    }

    private void triggerRally() {
        if (Dungeon.level == null) {
            return;
        }
        // Stays false when the level has no living allies, so a rally with nobody to rally makes
        // no sound or pop.
        boolean triggered = false;
        for (Mob mob : Dungeon.level.mobs) {
            // Null entries, dead mobs and mobs that are not allies are skipped.
            if (mob == null || !mob.isAlive() || mob.alignment != Char.Alignment.ALLY) {
                continue;
            }
            // Every qualifying ally gets prolong with 3 turns on each rally.
            Buff.prolong(mob, AllOutRallyBuff.class, 3f);
            if (mob.sprite != null) {
                mob.sprite.showStatus(0x00FF00, Messages.get(this, "rally_status"));
                mob.sprite.emitter().burst(FlameParticle.FACTORY, 4);
            }
            triggered = true;
        }
        if (!triggered) {
            return;
        }
        pop(Dungeon.hero);
        Sample.INSTANCE.play("sounds/challenge.mp3");
    }

    @Override
    public int icon() {
        return 38;
    }

}
