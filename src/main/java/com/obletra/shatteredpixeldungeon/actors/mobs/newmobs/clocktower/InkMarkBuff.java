/*
 * Negative buff holding up to three stacks that lapse after five turns without a new stack.
 * addStack raises the count, resets the timer and reports when the cap is reached; act counts the
 * timer down each tick and detaches the buff when it runs out or no stacks remain; clearStacks
 * removes it at once.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class InkMarkBuff extends Buff {

    private int stacks = 0;
    private int turnsLeft = 5;

    public InkMarkBuff() {
        type = buffType.NEGATIVE;
        announced = false;
    }

    @Override
    public boolean act() {
        // With stacks at 0, as before the first addStack, the next act detaches the buff whatever
        // turns are left.
        turnsLeft--;
        if (turnsLeft <= 0 || stacks <= 0) {
            detach();
        } else {
            spend(TICK);
        }
        return true;
    }

    // returns true once the mark is at full stacks
    public boolean addStack() {
        // Stacks past three are dropped but the timer still resets, e.g. a fourth call keeps 3
        // stacks and returns true again.
        stacks = Math.min(3, stacks + 1);
        turnsLeft = 5;
        BuffIndicator.refreshHero();
        return stacks >= 3;
    }

    public void clearStacks() {
        stacks = 0;
        detach();
        BuffIndicator.refreshHero();
    }

    public int getStacks() {
        return stacks;
    }

    @Override
    public int icon() {
        return 8;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.hardlight(1f, 0.72f, 0.28f);
    }

    @Override
    public float iconFadePercent() {
        return Interpolation.map(5f, turnsLeft, 5f, 0f);
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString(stacks);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", stacks, turnsLeft);
    }

    private static final String STACKS = "ink_mark_stacks";
    private static final String TURNS = "ink_mark_turns";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Both counters are saved so a reloaded mark keeps its stack count and remaining turns.
        bundle.put(STACKS, stacks);
        bundle.put(TURNS, turnsLeft);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        stacks = bundle.getInt(STACKS);
        turnsLeft = bundle.getInt(TURNS);
    }
}
