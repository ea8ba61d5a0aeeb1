/*
 * Arms a three-hit ambush attack: ready() arms it for 10 turns, and doAction then opens a cell
 * selector whose listener checks the target before doAttack runs. doAttack plays ThreeStageChopFx,
 * or falls back to the plain sprite attack, and both paths feed hit indices into playHit and end
 * in finishChop. finishChop spends the hero's turn and disarms, while act counts the armed window
 * down and disarms when it runs out. Both ready and readyTurns go into the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ThreeStageChopFx;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

import ui.TriggerMethodHelper;

public class ThreeStageChop extends SpecialWeaponBuffs {

    /**
     * ready is the armed flag, and readyTurns is the armed time left; both are only meaningful
     * together and are cleared together.
     */
    private boolean ready = false;
    private float readyTurns = 0f;

    {
        iconNum = 7;
    }

    private final CellSelector.Listener ChopListener = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer target) {
            if (target == null) {
                return;
            }

            Char enemy = Actor.findChar(target);
            // Rejects empty cells, the hero's own cell and cells outside the hero's current field
            // of view.
            if (enemy == null || enemy == Dungeon.hero || !Dungeon.level.heroFOV[target]) {
                GLog.w(Messages.get(SpecialWeaponBuffs.class, "bad_target"));
                return;
            }

            // With no weapon equipped the reach stays 1, so only adjacent targets qualify.
            int reach = 1;
            if (Dungeon.hero.belongings.weapon != null) {
                reach = Dungeon.hero.belongings.weapon.reachFactor(Dungeon.hero);
            }
            if (Dungeon.level.distance(Dungeon.hero.pos, enemy.pos) > reach) {
                GLog.w(Messages.get(SpecialWeaponBuffs.class, "out_of_range"));
                return;
            }

            // Only a Mob that is surprised by the hero qualifies, so the chop works only as an
            // ambush.
            if (!(enemy instanceof Mob) || !((Mob) enemy).surprisedBy(Dungeon.hero)) {
                GLog.w(Messages.get(ThreeStageChop.class, "need_ambush"));
                return;
            }

            doAttack(enemy);
        }



        @Override
        public String prompt() {
            return Messages.get(ThreeStageChop.class, "prompt");
        }
    };

    private void doAttack(Char enemy) {
        // A missing or dead target removes the whole buff instead of only cancelling the attack.
        if (enemy == null || !enemy.isAlive()) {
            detach();
            return;
        }
        AttackIndicator.target(enemy);

        Hero hero = Dungeon.hero;
        // The hero stays busy until finishChop calls spendAndNext, after all hits have landed.
        hero.busy();
        ThreeStageChopFx.HitCallback onHit = hit -> playHit(enemy, hero, hit);
        Callback onFinish = () -> finishChop(hero);
        // The full effect needs both sprites and a visible enemy; otherwise the attack animation's
        // callback lands all three hits back to back.
        if (hero.sprite != null && enemy.sprite != null && enemy.sprite.visible) {
            new ThreeStageChopFx(hero, enemy, onHit, onFinish).play();
        } else {
            hero.sprite.attack(enemy.pos, () -> runHitSequence(onHit, onFinish));
        }
    }


    /**
     * hit runs 0, 1, 2; hits 0 and 1 pass 0.8 to hero.attack with pitch 1.0 and 1.1, and hit 2 is
     * the finisher with 1.2, pitch 0.9 and a message.
     */
    public void playHit(Char enemy, Hero hero, int hit) {
        // Later hits are skipped once an earlier one kills the enemy.
        if (!enemy.isAlive()) {
            return;
        }
        Sample.INSTANCE.play(hit == 2 ? "sounds/hit_strong.mp3" : "sounds/hit_slash.mp3",
                1f, hit == 2 ? 0.9f : 1f + hit * 0.1f);
        if (hit == 2) {
            GLog.p(Messages.get(this, "finisher"));
        }
        hero.attack(enemy, hit == 2 ? 1.2f : 0.8f, 0f, Char.INFINITE_ACCURACY);
    }

    private void finishChop(Hero hero) {
        ready = false;
        readyTurns = 0f;
        // All three hits together cost one ordinary attack delay.
        hero.spendAndNext(hero.attackDelay());
        updateWeaponBuffUI();
    }

    @Override
    public boolean act() {
        if (ready) {
            // Example: ready() sets 10, so the tenth act while armed brings it to 0 and logs the
            // expiry.
            readyTurns--;
            if (readyTurns <= 0f) {
                ready = false;
                readyTurns = 0f;
                GLog.i(Messages.get(this, "expired"));
            }
            updateWeaponBuffUI();
        }
        return super.act();
    }

    @Override
    public String actionName() {
        return Messages.get(this, "action_name");
    }

    @Override
    public void doAction() {
        if (!ready) {
            GLog.w(Messages.get(this, "not_ready"));
            return;
        }
        GameScene.selectCell(ChopListener);
    }

    @Override
    public String getOverlayText() {
        // While armed, the overlay shows the turns left rounded up, for example 9.5 shows as 10.
        return ready ? String.valueOf((int) Math.ceil(readyTurns)) : TriggerMethodHelper.getTooltip(this);
    }

    public void ready() {
        ready = true;
        readyTurns = 10f;
        updateWeaponBuffUI();
    }

    // Lands all three hits at once when the chop effect cannot be shown.
    private static void runHitSequence(ThreeStageChopFx.HitCallback onHit, Callback onFinish) {
        // Indices 0 to 2 match playHit, so index 2 is always the finisher here too.
        for (int i = 0; i < 3; i++) {
            onHit.hit(i);
        }
        onFinish.call();
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // These keys must match the ones read in restoreFromBundle.
        bundle.put("ready", ready);
        bundle.put("ready_turns", readyTurns);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        ready = bundle.getBoolean("ready");
        readyTurns = bundle.getFloat("ready_turns");
    }
}
