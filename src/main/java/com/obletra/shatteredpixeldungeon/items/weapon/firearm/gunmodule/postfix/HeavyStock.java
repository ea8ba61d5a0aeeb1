/*
 * Supplies a postfix stock module with two rules of its own, both active only from index 0 of the
 * firearm's modules. It raises the strength requirement by one. During recoil, it also adds a flat
 * 5 to the decay-speed value. Recoil here means the hero holds an Overheating buff whose
 * currentRecoil is above zero. Unlike BalancedStock's multiplier, the bonus does not scale with
 * the incoming value. Every other hook is final and forwards its arguments and this module to the
 * matching FirearmHooks helper.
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

public class HeavyStock extends Postfix implements FirearmHook {

    {
        // Sets the sprite for each new stock, after superclass construction has run.
        image = Firearms.HEAVY_STOCK;
    }

    /**
     * Priority is taken from GameHookDefaults for this module and is final for subclasses.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    /**
     * Additive, so the bonus is the same size whatever the incoming value: while recoiling, 2.0
     * becomes 7.0 and 0.5 becomes 5.5. Outside slot 0, with no buff, or with currentRecoil at 0 or
     * below, the value is returned unchanged.
     */
    @Override
    public float modifyFirearmDecaySpeed(Hero hero, Firearm firearm, float value) {
        if(firearm.modules.get(0) == this) {
            // Fetched fresh on every call, so the bonus stops as soon as recoil drops to zero or
            // the hero no longer has the buff.
            Overheating buff = hero.buff(Overheating.class);
            if(buff!=null && buff.currentRecoil>0){
                return value+5f;
            }
        }
        return value;
    }

    /**
     * Forwards to FirearmHooks with this module and returns the helper's result, like every final
     * hook after it.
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
     * Adds one to the requirement only when this instance is in slot 0. Example: 14 becomes 15.
     * The method is not final.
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
     * Returns the helper's boolean as is; the stock adds no reload condition.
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
     * Passes the cell, the character and the callback through unchanged and returns the helper's
     * flag.
     */
    @Override
    public final boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char ch, Callback callback) {
        return FirearmHooks.onBulletImpact(this, hero, bullet, cell, ch, callback);
    }
}
