/*
 * A negative buff whose level, from 1 to 5, grows each time onInGlue reports the target in glue,
 * and drops by one on each act without such a report. speedFactor turns the level into a
 * multiplier, and desc shows it as a slowdown percentage. Burning removes the buff at once.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class StickyBuff extends Buff {
    private int level = 1;
    /**
     * Set by onInGlue and cleared by the next act, so each report saves the level from one decay
     * step.
     */
    private boolean inGas = false;

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        // Shows the slowdown as a percentage: level 2 gives a factor of 0.7, shown as 30.
        return Messages.get(this, "desc", Math.round((1f - speedFactor()) * 100f));
    }

    @Override
    public int icon() {
        return 7;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        Interpolation.applyFrame(2, NewBuffsSpriteSheet.getFilm(), icon);
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(0.4375f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        return String.valueOf(level);
    }

    public void onInGlue() {
        inGas = true;
        if (level < 5) {
            level++;
        }
    }

    public float speedFactor() {
        // Level 1 gives 0.85 and level 5 gives the floor of 0.25, since each level takes 0.15 off.
        return Math.max(0.25f, 1f - (level / 5f) * 0.75f);
    }

    @Override
    public boolean act() {
        // Burning clears the buff whatever its level.
        if (target != null && target.buff(Burning.class) != null) {
            detach();
            return true;
        }
        if (inGas) {
            inGas = false;
        } else {
            // With no glue report, a level-1 buff drops to 0 and detaches on its next act.
            level--;
            if (level <= 0) {
                detach();
                return true;
            }
        }
        spend(TICK);
        return true;
    }

    @Override
    public void storeInBundle(Bundle b) {
        super.storeInBundle(b);
        b.put("level", level);
    }

    @Override
    public void restoreFromBundle(Bundle b) {
        super.restoreFromBundle(b);
        // Only the level is saved, so inGas restarts as false after a load.
        level = b.getInt("level");
    }
}
