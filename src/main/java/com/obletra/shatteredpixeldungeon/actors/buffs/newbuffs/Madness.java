/*
 * A stacking positive buff that lends strength now and charges a strength penalty later. Each hit
 * reported through onAttackHit lengthens the buff by its intensity and adds intensity times the
 * rounded-up duration to borrowedDebt. It also creates or updates a StrengthBuff to match. act
 * counts the duration down by one per turn. When the time runs out on a living target,
 * triggerExhaustion removes the StrengthBuff and, for a hero only, turns the debt into
 * StrengthDown penalties before the buff detaches. intensity, duration and borrowedDebt are saved
 * and restored through the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import text.IndexedKeys;

import Easing2.Interpolation;

public class Madness extends Buff {

    // Buff effect strength (number of layers)
    public int intensity = 1;

    // Duration (in turns)
    public float duration = 3f;

    // Total temporary strength borrowed by the hero.
    // Used to calculate the exhaustion penalty when the buff ends.
    public int borrowedDebt = 0;

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    @Override
    public boolean act() {
        // A dead target just detaches without exhaustion, so its debt is never charged.
        if (target.isAlive()) {
            duration -= 1f;
            if (duration <= 0f) {
                // Exhaustion runs while the buff is still attached, so it can still reach the
                // target's StrengthBuff and sprite.
                triggerExhaustion();
                detach();
            } else {
                spend(TICK);
            }
        } else {
            detach();
        }
        return true;
    }

    /**
     * Overwrites intensity and duration only; any debt already borrowed is kept.
     */
    public void set(int intensity, float duration) {
        this.intensity = intensity;
        this.duration = duration;
    }

    /**
     * onAttackHit: extends the duration by the current intensity, adds the borrowed
     * strength to the debt and grants or extends the matching StrengthBuff.
     */
    public void onAttackHit(Char enemy) {
        if (target == null || !target.isAlive()) return;
        // Duration grows before the debt is computed, so the debt uses the new length. For
        // example, intensity 2 with 3.5 turns left becomes 5.5 turns and adds 2 * ceil(5.5) = 12
        // debt.
        this.duration += intensity;
        this.borrowedDebt += intensity * (int)Math.ceil(duration);
        StrengthBuff sb = target.buff(StrengthBuff.class);
        if (sb == null) {
            sb = new StrengthBuff();
            // A new StrengthBuff starts with the current intensity and the already extended
            // duration.
            sb.set(intensity, duration);
            sb.attachTo(target);
        } else {
            // Keep strength and duration in sync with Madness when there is already a StrengthBuff
            sb.intensity += intensity;
            sb.duration  = duration;
        }
        if (target.sprite != null) {
            target.sprite.emitter().burst(Speck.factory(2), 4);
            target.sprite.showStatusWithIcon(0xFF00, IndexedKeys.join(intensity, "+"), FloatingText.STRENGTH);
        }
    }

    private void triggerExhaustion() {
        // A target that has died by this point gets neither the StrengthBuff removal nor a
        // penalty.
        if (target == null || !target.isAlive()) return;

        // The StrengthBuff is removed before the hero check, so a non-hero loses the borrowed
        // strength and takes no penalty.
        StrengthBuff sb = target.buff(StrengthBuff.class);
        if (sb != null) {
            sb.detach();
        }

        if (!(target instanceof Hero)) return;

        Hero hero = (Hero) target;
        // STR is clamped to at least 1 so the division and modulo below can never divide by zero.
        int str = Math.max(1, hero.STR());

        // Calculate total backlash amount.
        int totalBacklash = borrowedDebt;
        // With no debt there is no penalty, effect or log message.
        if (totalBacklash <= 0) return;

        // Debt splits into whole penalties of size STR plus a remainder. Debt 25 with STR 10 gives
        // StrengthDown(10) for 2 turns, and the remainder 5 adds a third turn to that same penalty
        // rather than a separate smaller one. Debt 4 with STR 10 gives StrengthDown(4) for 1 turn.
        int fullPenalties = totalBacklash / str;
        int lastAmount = totalBacklash % str;

        if (fullPenalties > 0) {
            Buff.affect(hero, StrengthDown.class).set(str, (float)fullPenalties);
        }

        if (lastAmount > 0) {
            if (fullPenalties > 0) {
                // Extend the existing penalty by one turn
                StrengthDown last = hero.buff(StrengthDown.class);
                if (last != null) last.duration += 1f;
            } else {
                Buff.affect(hero, StrengthDown.class).set(lastAmount, 1f);
            }
        }

        if (target.sprite != null) {
            target.sprite.emitter().burst(Speck.factory(7), 8);
            target.sprite.showStatus(0xFF0000, Messages.get(this, "status_backlash"));
        }

        GLog.n(Messages.get(this, "backlash"));
    }

    @Override
    public int icon() {
        return 9;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture( "fpd/png/newbuffs.png" );
        Interpolation.applyFrame( 5, NewBuffsSpriteSheet.getFilm(), icon );
        // Small buff bar icons are drawn at reduced scale
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set( 0.4375f );
        } else {
            icon.scale.set( 1f );
        }
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        // Duration is shown rounded up, so 0.5 turns left displays as 1.
        int dispDuration = (int)Math.ceil(duration);
        return Messages.get(this, "desc", intensity, dispDuration, borrowedDebt);
    }

    @Override
    public String iconTextDisplay() {
        return String.valueOf(intensity);
    }

    /**
     * These keys are what saved games are read back by, so renaming one stops that value from
     * restoring.
     */
    private static final String INTENSITY = "intensity";
    private static final String DURATION = "duration";
    private static final String BORROWED_DEBT = "borrowed_debt";

    @Override
    public void storeInBundle(Bundle b) {
        super.storeInBundle(b);
        b.put(INTENSITY, intensity);
        b.put(DURATION, duration);
        b.put(BORROWED_DEBT, borrowedDebt);
    }

    @Override
    public void restoreFromBundle(Bundle b) {
        super.restoreFromBundle(b);
        intensity = b.getInt(INTENSITY);
        duration  = b.getFloat(DURATION);
        borrowedDebt = b.getInt(BORROWED_DEBT);
    }
}
