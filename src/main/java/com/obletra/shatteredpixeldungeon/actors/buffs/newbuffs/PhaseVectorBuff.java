/*
 * Marks enemies with stacks that make a dust-wanderer hero's moves cheaper. The pocket watch adds
 * two stacks to a living target, or three at WANDERER_T3_2 rank 3 or more, up to nine. On each
 * hero step, tryConsumeMoveFactor finds the nearest living enemy with stacks that the step heads
 * toward, or at rank 1 or more directly away from. It spends one of that enemy's stacks and
 * returns a time multiplier for the move. The visual effect is handled only when Gdx.files is
 * available, and only the stack count is saved.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivPhaseVectorFx;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import com.badlogic.gdx.Gdx;

/**
 * 相位矢量标记。
 * 英雄朝带标记的敌人方向移动时消耗一层，降低该次移动的耗时。
 */
public class PhaseVectorBuff extends Buff {

    /**
     * Charges left, from 0 to 9; spending the last one detaches the buff.
     */
    private int stacks = 0;
    /**
     * Not saved; ensureFx attaches a new effect whenever none is held or the old one is no longer
     * visible.
     */
    private transient EivPhaseVectorFx activeFx;

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    public static void applyFromPocketWatch(Hero hero, Char target) {
        if (hero == null || target == null || !target.isAlive()) return;
        if (hero.subClass != HeroSubClass.DUST_WANDERER) return;

        int stacksToGain = 2;
        if (hero.pointsInTalent(Talent.WANDERER_T3_2) >= 3) {
            stacksToGain += 1;
        }

        Buff.affect(target, PhaseVectorBuff.class).addStacks(stacksToGain);
    }

    /**
     * Works on grid coordinates. For example, on a width-10 level take from 22 (2,2), to 23 (3,2)
     * and target 26 (6,2). The step is (1,0) and the aim is (4,0), so dot is 4 and cross is 0, and
     * the move counts if cell 23 is nearer the target than 22.
     */
    public static boolean isMoveAligned(int fromPos, int toPos, int targetPos, boolean allowExactReverse) {
        if (Dungeon.level == null) return false;
        // Rules out a zero step, and a target on either end cell, which would give a zero vector.
        if (fromPos == toPos || fromPos == targetPos || toPos == targetPos) return false;

        int width = Dungeon.level.width();
        int fromX = fromPos % width;
        int fromY = fromPos / width;
        int toX = toPos % width;
        int toY = toPos / width;
        int targetX = targetPos % width;
        int targetY = targetPos / width;

        int dx1 = toX - fromX;
        int dy1 = toY - fromY;
        int dx2 = targetX - fromX;
        int dy2 = targetY - fromY;

        int dot = dx1 * dx2 + dy1 * dy2;
        int cross = dx1 * dy2 - dy1 * dx2;
        // A cross product of 0 means the step lies on the line to the target; a forward step there
        // must end nearer to it.
        if (cross == 0) {
            if (dot > 0) {
                return Dungeon.level.distance(toPos, targetPos) < Dungeon.level.distance(fromPos, targetPos);
            }
            if (allowExactReverse && dot < 0) {
                return true;
            }
        }

        // Off that line, a forward step counts only if toPos is the first cell after fromPos on
        // the Ballistica line toward the target.
        if (dot > 0) {
            Ballistica aim = new Ballistica(fromPos, targetPos, 0);
            return aim.path.size() >= 2 && aim.path.get(1) == toPos;
        }
        // A reverse step counts only if fromPos is the next cell on the line from toPos to the
        // target, so the hero backs straight away.
        if (allowExactReverse && dot < 0) {
            Ballistica aim = new Ballistica(toPos, targetPos, 0);
            return aim.path.size() >= 2 && aim.path.get(1) == fromPos;
        }
        return false;
    }

    public static float tryConsumeMoveFactor(Hero hero, int fromPos, int toPos) {
        if (hero == null || hero.subClass != HeroSubClass.DUST_WANDERER || Dungeon.level == null) {
            return 1f;
        }

        boolean allowExactReverse = hero.pointsInTalent(Talent.WANDERER_T3_2) >= 1;
        PhaseVectorBuff best = null;
        int bestDistance = Integer.MAX_VALUE;

        // Keeps the aligned enemy nearest to fromPos; on equal distance, the one found first in
        // Actor.chars() wins.
        for (Char ch : Actor.chars()) {
            if (ch == null || ch == hero || !ch.isAlive() || ch.alignment != Char.Alignment.ENEMY) continue;
            PhaseVectorBuff buff = ch.buff(PhaseVectorBuff.class);
            if (buff == null || buff.stacks() <= 0) continue;
            if (!isMoveAligned(fromPos, toPos, ch.pos, allowExactReverse)) continue;

            int distance = Dungeon.level.distance(fromPos, ch.pos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = buff;
            }
        }

        if (best == null) return 1f;

        // Read before consuming, because spending the last stack detaches the buff.
        Char bestTarget = best.target;
        best.consumeOneStack();
        if (Gdx.files != null) {
            EivPhaseVectorFx.playDashBurst(hero, fromPos, toPos, bestTarget);
        }
        // Rank 2 or more halves the move time and lower ranks cut it to three quarters, while 1
        // means the move is unchanged.
        return hero.pointsInTalent(Talent.WANDERER_T3_2) >= 2 ? 0.5f : 0.75f;
    }

    public void addStacks(int count) {
        if (count <= 0) return;
        // For example, 8 stacks plus 3 gives 9; a count of zero or less changes nothing.
        stacks = Math.min(9, stacks + count);
        ensureFx();
        BuffIndicator.refreshHero();
    }

    public boolean consumeOneStack() {
        if (stacks <= 0) return false;
        stacks--;
        if (stacks <= 0) {
            detach();
        }
        return true;
    }

    public int stacks() {
        return stacks;
    }

    private void ensureFx() {
        if (Gdx.files == null || target == null || stacks <= 0) return;
        if (activeFx == null || !activeFx.isVisualAlive()) {
            activeFx = EivPhaseVectorFx.attachToEnemy(target);
        }
    }

    @Override
    public void fx(boolean on) {
        if (Gdx.files == null) return;

        if (on) {
            ensureFx();
        } else if (activeFx != null) {
            activeFx.dismiss();
            // Cleared so that a later fx(true) or addStacks attaches a fresh effect.
            activeFx = null;
        }
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", stacks);
    }

    @Override
    public int icon() {
        return 41;
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString(stacks);
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 74);
    }

    private static final String PHASE_STACKS = "phase_vector_stacks";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(PHASE_STACKS, stacks);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // A negative saved value is clamped to zero.
        stacks = Math.max(0, bundle.getInt(PHASE_STACKS));
    }
}
