/*
 * Supplies a magazine gun module that hooks into a firearm's stat calculations. Its one rule of
 * its own raises the firearm's maximum ammo by five. That bonus applies only while this exact
 * instance sits at index 3 of the firearm's module list. Every other hook passes its arguments,
 * plus this module, to the matching FirearmHooks helper and returns whatever that helper gives
 * back. Almost every hook is final, so a subclass can change the ammo bonus but not the forwarded
 * behaviour or the priority.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines;

import hooks.FirearmHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.utils.Callback;

public class ExtendedMag extends Magazines implements FirearmHook {

    {
        // Chooses the item sprite when each instance is built. The initializer runs after the
        // superclass constructor, so any image set during superclass construction is replaced.
        image = Firearms.EXTENDED_MAG;
    }

    /**
     * Adds 5 only when the module at index 3 is this very object. The == test checks identity, so
     * another ExtendedMag instance in that slot earns its own bonus, not this one's. Example: a
     * base of 10 becomes 15 with this mag in slot 3, and stays 10 with the mag anywhere else.
     * Unlike the other hooks, this one is not final.
     */
    @Override
    public int modifyFirearmMaxAmmo(Hero hero, Firearm firearm, int value){
        if(firearm.modules.get(3) == this){
            return value+5;
        }else{
            return value;
        }
    }

    /**
     * Takes its ordering value from GameHookDefaults for this module rather than a fixed number.
     * It is final, so every subclass shares it.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    /**
     * Like each final hook below, this passes the module, the hero, the firearm and the incoming
     * value to a FirearmHooks helper. It returns the helper's result and adds nothing of its own.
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

    @Override
    public final float modifyFirearmReloadSpeed(Hero hero, Firearm firearm, float value) {
        return FirearmHooks.modifyCritChance(this, hero, firearm, value);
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

    /**
     * Returns nothing, so any effect of the helper can only reach the caller through the colors
     * object or other state the helper touches.
     */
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
     * The boolean comes straight from the FirearmHooks helper; this module adds no condition of
     * its own.
     */
    @Override
    public final boolean onFirearmReload(Hero hero, Firearm firearm) {
        return FirearmHooks.canFirearmFire(this, hero, firearm);
    }

    /**
     * Also void, so the call matters only for what the helper does with this module, the hero and
     * the firearm.
     */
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
     * Passes the impact cell, the character argument and the callback through unchanged, and
     * returns the helper's flag as is.
     */
    @Override
    public final boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char ch, Callback callback) {
        return FirearmHooks.onBulletImpact(this, hero, bullet, cell, ch, callback);
    }

}
