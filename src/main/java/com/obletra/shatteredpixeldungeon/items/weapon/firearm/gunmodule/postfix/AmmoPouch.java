/*
 * Supplies a postfix gun module that shortens reload time on small-capacity firearms and controls
 * which firearms it fits. The reload value is scaled by 0.7 when this instance is at index 0 of
 * the firearm's modules and the firearm's maximum ammo is 10 or less; otherwise it passes through.
 * The firearm check accepts whatever the parent accepts, plus Revolver and HenryRifle instances.
 * The type check accepts only the SNIPER and SHOTGUN types. All other hooks are final and forward
 * to the matching FirearmHooks helper, with this module as the first argument.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix;

import hooks.FirearmHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HenryRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.utils.Callback;

public class AmmoPouch extends Postfix implements FirearmHook {

    {
        // Picks the sprite for each new pouch, after superclass construction has run.
        image = Firearms.AMMO_POUCH;
    }

    /**
     * Priority comes from GameHookDefaults for this instance. It is final, so subclasses cannot
     * reorder it.
     */
    @Override
    public final int hookPriority(){
        return GameHookDefaults.getDefaultValue(this);
    }

    /**
     * Forwards the value with this module to FirearmHooks and returns the helper's result. Every
     * hook that follows does the same, except reload speed and the two compatibility checks.
     */
    @Override
    public final float modifyFirearmDecaySpeed(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyFireDelay(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmFiringSpeed(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyAimTime(this, hero, firearm, value);
    }

    @Override
    public final float modifyFirearmMovePenalty(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyRange(this, hero, firearm, value);
    }

    /**
     * Applies only when this object is at index 0 (checked by identity, not equality) and the
     * firearm reports a maximum of at most 10 rounds. Example: a reload value of 2.0 on a 6-round
     * gun returns 1.4; on an 11-round gun it returns 2.0. This hook is not final, unlike the
     * forwarded ones.
     */
    @Override
    public float modifyFirearmReloadSpeed(Hero hero, Firearm firearm, float value) {
        // Because && short-circuits, getAmmunitionMax is only asked when the pouch is in slot 0.
        if (firearm.modules.get(0) == this && firearm.getAmmunitionMax() <= 10) {
            return (value * 0.7f);
        } else {
            return value;
        }
    }

    @Override
    public final float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyAccuracy(this, hero, firearm, value);
    }

    @Override
    public final int modifyFirearmSTRReq(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyReloadAmount(this, hero, firearm, value);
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
     * Returns the helper's boolean directly; the pouch adds no reload condition of its own.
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

    /**
     * Final, so the pouch does not change maximum ammo itself; the result is whatever the helper
     * returns.
     */
    @Override
    public final int modifyFirearmMaxAmmo(Hero hero, Firearm firearm, int value) {
        return FirearmHooks.modifyBurstCount(this, hero, firearm, value);
    }


    /**
     * Passes the cell, the character and the callback through untouched and returns the helper's
     * flag.
     */
    @Override
    public final boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char ch, Callback callback) {
        return FirearmHooks.onBulletImpact(this, hero, bullet, cell, ch, callback);
    }

    /**
     * Widens the parent's rule. If the parent already accepts the firearm, it returns true at
     * once. Otherwise only Revolver or HenryRifle instances pass, including their subclasses,
     * since instanceof is used.
     */
    @Override
    public boolean isCompatibleWith(Firearm firearm) {
        if(super.isCompatibleWith(firearm)) return true;
        boolean result = firearm instanceof Revolver || firearm instanceof HenryRifle;

        return result;
    }

    /**
     * Ignores the parent's type rule: returns true for SNIPER or SHOTGUN, and false for every
     * other type, including null.
     */
    @Override
    public boolean isCompatibleWith(Firearm.FirearmType gunType) {

        if(gunType == Firearm.FirearmType.SNIPER || gunType == Firearm.FirearmType.SHOTGUN) return true;
        else return false;

    }

}
