/*
 * A negative, announced corrosion-element damage-over-time buff whose per-turn damage ramps up and
 * is limited by a cap worked out from the target's HT each turn. While attached it scales the
 * target's defense multiplier by 0.9, and a flag makes sure detach undoes that only once. Stacking
 * or calling set refreshes the remaining turns to at least 10 and raises the damage. Both values
 * persist through the bundle.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs.ex;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class ExcessiveCorrosion extends DamageInterceptorBuff {
    //Similar to corrosion but ramping up
    {
        type = Buff.buffType.NEGATIVE;
        announced=true;
    }

    /**
     * Unrounded damage for the next tick; it grows every turn the buff acts.
     */
    private float currentDamage = 1;
    /**
     * Turns remaining; the buff detaches once this reaches zero or below.
     */
    private float left = 10;

    /**
     * Set only when attachTo has scaled defense, so detach restores exactly what was applied.
     */
    private boolean defenseApplied = false;

    @Override
    public boolean act() {
        if (target.isAlive()) {
            // Increase damage over time and apply
            int dmgCap = Interpolation.portion(target.HT, 0.05f, 1);
            // This turn's hit is the ramp value rounded. The ramp below adds max(10%, 1) each
            // turn, so a fresh buff deals 1, 2 … 10 over its 10 turns (then 11, 12.1, 13.31 if
            // refreshed), each hit limited by the cap.
            int dmgThisRound = Math.round(currentDamage);
            // Cap the damage at max HP fraction
            target.damage(Math.min(dmgThisRound, dmgCap), this);

            // Ramp up current damage
            currentDamage += Math.max(currentDamage * 0.1f, 1);

            // Spend one turn and decrement
            spend(Actor.TICK);
            left -= 1;
            if (left <= 0) {
                detach();
            }

        } else {
            // A dead target loses the buff without taking damage or spending time.
            detach();
        }
        return true;
    }


    @Override
    public boolean attachTo(Char t) {
        // If the base attach fails, defense is left untouched and false is returned.
        if(super.attachTo(t)){
            t.multiplyDefenseMultiplier(0.9f);
            defenseApplied = true;

        }else{
            return false;
        }
        return true;
    }

    public String desc() {
        return Messages.get(this, "desc", layers, (int)currentDamage, dispTurns(left));
    }

    public int icon() {

        return  8;
    }

    /**
     * Each stack adds a flat 1 to pending damage and resets the duration to at least 10, never
     * shortening a longer one.
     */
    public void stack() {
        super.stack();
        currentDamage += 1;
        left = Math.max(left, 10);
    }

    @Override
    public void detach() {
        Char t = target;
        if(t!=null && defenseApplied) {
            // 1/0.9 reverses the 0.9 scaling from attachTo, up to float rounding.
            t.multiplyDefenseMultiplier(1/0.9f);
            defenseApplied = false;
        }
        super.detach();

    }

    /**
     * Damage only rises here: a value below the current one is ignored.
     */
    public ExcessiveCorrosion set( float damage ) {
        this.currentDamage = Math.max(currentDamage, damage);
        left = Math.max(left, 10);
        return this;
    }

    @Override
    public void storeInBundle( Bundle bundle ) {
        super.storeInBundle(bundle);
        bundle.put("currentDamage", currentDamage);
        bundle.put( "left", left );
    }

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        super.restoreFromBundle(bundle);
        currentDamage = bundle.getFloat( "currentDamage" );

        // A bundle without a "left" entry keeps the field default of 10.
        if (bundle.contains("left")) {
            left = bundle.getFloat("left");
        }
    }

    @Override
    public String getElement() {
        return "CORROSION_ELEMENT";
    }
}
