/*
 * A negative fire-element damage-over-time buff whose damage grows 30% per turn, with each hit
 * capped at 5% of the target's HT. Its duration counts down one per turn but pauses while the
 * target stands on a cell holding CorrosiveFire. Every change to damage or duration, and
 * detaching, sets the target's needsIncomingDOTUpdate flag. totalIncomingDMG projects the
 * remaining damage with the same ramp and cap. Damage and remaining turns persist through the
 * bundle.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs.ex;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.CorrosiveFire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class RunawayCombustion extends DamageInterceptorBuff implements Buff.DOTbuff {
    {
        type = Buff.buffType.NEGATIVE;
    }

    private float currentDamage = 1;
    private float left = 10;


    @Override
    public boolean act() {

        // Increase damage over time and apply
        float dmgCap = target.HT*0.05f;
        // The pre-ramp value is kept, so this turn deals the old amount. With HT 100 (cap 5) the
        // hits run 1, 1, 2, 2, 3, 4, 5, then 5 each turn once the raw value (6.27 and up) passes
        // the cap.
        float dmgThisRound = currentDamage;

        // Ramp up current damage
        currentDamage *= 1.3f;

        // Cap the damage at max HP fraction
        target.damage(Math.round(dmgThisRound> dmgCap?dmgCap:dmgThisRound), this);
        target.sprite.emitter().burst(FlameParticle.FACTORY, 3);

        // Spend one turn and decrement
        spend(Actor.TICK);

        // If current tile is still burning, don't decrement duration
        Level level = Dungeon.level; // null-safe lookup
        // With no level, blob map, CorrosiveFire blob or cur array, the countdown runs normally.
        boolean skipDecrement = false;
        if (level != null && level.blobs!=null) {
            Blob blobFire = level.blobs.get(CorrosiveFire.class);
            int[] cur;
            if (blobFire != null && (cur = blobFire.cur) != null && target != null) {
                int pos = target.pos;
                // Any positive volume in the target's cell pauses the countdown, so the ramping
                // damage continues for as long as the target stays in the fire.
                if (cur[pos] > 0) skipDecrement = true;
            }
        }

        if (!skipDecrement) {
            left -= 1;
            if (left <= 0) {
                detach();
            }
        }

        // Flags the target whenever damage or duration may have changed this turn.
        if (target != null) target.needsIncomingDOTUpdate = true;

        return true;
    }

    /**
     * Duration only extends, but damage is replaced outright, so a call can lower the current
     * ramp.
     */
    public RunawayCombustion set(float turns, float damage ) {
        this.left = Math.max(this.left, turns);
        this.currentDamage=damage;
        if (target != null) target.needsIncomingDOTUpdate = true;
        return this;
    }

    public String desc() {
        return Messages.get(this, "desc", layers,  (int)currentDamage, dispTurns(left));
    }

    public void stack() {
        super.stack();
        // Stacking adds 1 to damage but leaves the duration as it is.
        currentDamage += 1;
        if (target != null) target.needsIncomingDOTUpdate = true;
    }

    @Override
    public void detach() {
        if (target != null) target.needsIncomingDOTUpdate = true;
        super.detach();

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
        left = bundle.getFloat("left");
    }

    @Override
    public int icon() {

        return  2;
    }
    @Override
    public  String getElement(){
        return "FIRE_ELEMENT";
    }
    @Override
    public void tintIcon(Image icon) {
        ElementContentSpriteSheet.applyIcon(icon, 16);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    /**
     * Simulates the remaining turns with act's ramp and cap, ignoring any fire pause. For example,
     * left 3, damage 1 and cap 5 give 1 + 1 + 2 = 4.
     */
    public int totalIncomingDMG(){
        // Fractional turns round up, so left 2.5 counts as 3 hits.
        int life = (int) Math.ceil(left);
        float currentDMG = currentDamage;
        int totalDMG=0;
        // With no target there is no HT, so the cap is effectively off.
        float dmgCap = target!=null?target.HT*0.05f: Float.MAX_VALUE;
        while(life>0){
            float dmgbase = currentDMG;
            totalDMG += Math.round(Math.min(dmgbase, dmgCap));
            currentDMG *=1.3f;
            life-=1;
        }
        return  totalDMG;
    }


}
