/*
 * Supplies a postfix stock module with two rules of its own, both active only while this instance
 * is at index 0 of the firearm's modules. It raises the strength requirement by one. While the
 * hero carries an Overheating buff with positive currentRecoil, it also multiplies the decay-speed
 * value by 1.35. Each remaining hook is final, passes its arguments plus this module to the
 * matching FirearmHooks helper, and returns that result.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix;

import hooks.FirearmHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Overheating;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.utils.Callback;

public class BalancedStock extends Postfix implements FirearmHook {

    {
        // Sets the sprite when each instance is built, after the superclass constructor has run.
        image = Firearms.BALANCED_STOCK;
    }

    /**
     * The ordering value comes from GameHookDefaults for this module; final keeps subclasses from
     * changing it.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    /**
     * Starts from the incoming value and changes it only in the slot-0, recoiling case; every
     * other case returns the value untouched. Example: 2.0 becomes 2.7 while recoil is above zero,
     * and stays 2.0 once recoil reaches 0 or the buff is gone.
     */
    @Override
    public float modifyFirearmDecaySpeed(Hero hero, Firearm firearm, float value) {
        float outvalue = value;
        if(firearm.modules.get(0) == this){
            // Looked up on each call, so the result follows the buff's state at that moment.
            Overheating buff = hero.buff(Overheating.class);
            // The null check covers a hero without the buff. A currentRecoil of zero or below also
            // leaves the value alone.
            if(buff != null && buff.currentRecoil > 0){
                outvalue = outvalue * 1.35f;
            }
        }
        return outvalue;
    }

    /**
     * Forwards to FirearmHooks with this module and returns the result, as the other final hooks
     * below do.
     */
    @Override
    public final float modifyFirearmFiringSpeed(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyAimTime(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmMovePenalty(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyRange(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmReloadSpeed(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyCritChance(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyAccuracy(this, hero, firearm, value);
    }

    /**
     * Adds exactly one to the requirement, and only from slot 0. Example: 12 becomes 13. The
     * method is not final, so a subclass can change it.
     */
    @Override
    public int modifyFirearmSTRReq(Hero hero, Firearm firearm, int value) {
        if(firearm.modules.get(0) == this){
            return value+1;
        }
        return value;
    }

    @Override
    public final int modifyFirearmMeleeDamage(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyPierce(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyBulletSpeed(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmMinSpreadAngle(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyDamageMultiplier(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyNoise(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmDR(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifySpread(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmNoiseRange(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyAmmoCost(this, hero, firearm, value);
    }

    @Override
    public final String modifyFirearmSound(Hero hero, Firearm firearm, String value) {
        return FirearmHooks.modifyFireSound(this, hero, firearm, value);
    }

    @Override
    public final GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle value) {
        return FirearmHooks.selectFireStyle(this, hero, firearm, value);
    }

    @Override
    public final ReloadStyle modifyFirearmReloadStyle(Hero hero, Firearm firearm, ReloadStyle value) {
        return FirearmHooks.selectReloadStyle(this, hero, firearm, value);
    }

    @Override
    public final void modifyAimingColors(Hero hero, Firearm firearm, GameHooks.AimingColors colors) {
        FirearmHooks.onAimStart(this, hero, firearm, colors);
    }

    @Override
    public final void modifyFirearmIndicator(Hero hero, Firearm firearm, GameHooks.FirearmIndicatorState state) {
        FirearmHooks.onIndicatorUpdate(this, hero, firearm, state);
    }

    @Override
    public final void onFirearmMuzzleFlash(Hero hero, Firearm firearm) {
        FirearmHooks.onFirearmEquip(this, hero, firearm);
    }

    /**
     * Returns the helper's boolean directly and adds no condition of its own.
     */
    @Override
    public final boolean onFirearmReload(Hero hero, Firearm firearm) {
        return FirearmHooks.canFirearmFire(this, hero, firearm);
    }

    @Override
    public final void onFirearmReloaded(Hero hero, Firearm firearm) {
        FirearmHooks.onFirearmUpdate(this, hero, firearm);
    }

    @Override
    public final int modifyFirearmBulletImage(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyFireRate(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyClipCapacity(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmBulletTrail(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyRecoil(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmMaxAmmo(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyBurstCount(this, hero, firearm, value);
    }


    /**
     * Passes the impact arguments and the callback through unchanged and returns the helper's
     * flag.
     */
    @Override
    public final boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char ch, Callback callback) {
        return FirearmHooks.onBulletImpact(this, hero, bullet, cell, ch, callback);
    }
}
