/*
 * A positive timed buff that holds an amount (intensity) and a count of remaining turns. Each act
 * takes one turn off the count, and the buff detaches when the count reaches zero or the target is
 * dead. set overwrites both values rather than adding to them.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class StrengthBuff extends Buff {
    public int intensity = 1;
    public float duration = 1f;

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        // The turn count is rounded up for display, so 2.5 turns show as 3.
        return Messages.get(this, "desc", intensity, (int) Math.ceil(duration));
    }

    @Override
    public int icon() {
        return 50;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture( "fpd/png/newbuffs.png" );
        Interpolation.applyFrame( 4, NewBuffsSpriteSheet.getFilm(), icon );
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()){
            icon.scale.set(0.4375f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        return String.valueOf(intensity);
    }

    @Override
    public boolean act() {
        // A dead target loses the buff on its next act, whatever duration remains.
        if (target.isAlive()) {
            duration--;
            // With the default duration of 1, the buff detaches on its first act; a fractional 0.5
            // falls to -0.5 and detaches the same way.
            if (duration <= 0) {
                detach();
            } else {
                spend(TICK);
            }
        } else {
            detach();
        }
        return true;
    }

    @Override
    public void storeInBundle(Bundle b) {
        super.storeInBundle(b);
        b.put("intensity", intensity);
        b.put("duration", duration);
    }

    @Override
    public void restoreFromBundle(Bundle b) {
        super.restoreFromBundle(b);
        // Both values are restored so the countdown resumes where it was saved.
        intensity = b.getInt("intensity");
        duration = b.getFloat("duration");
    }

    /**
     * Replaces both values, so calling it twice keeps only the second amount and duration.
     */
    public void set(int amount, float duration) {
        this.intensity = amount;
        this.duration = duration;
    }
}
