/*
 * Defines a grip module that, while it is the module firearm.modules.get(4) returns, scales the
 * recoil angle handed to it down to 70 percent, and that refuses sniper-type firearms. It extends
 * Grips and implements FirearmHook, so firearm code can run values through it as a hook. Apart
 * from the recoil method and hookPriority, each hook method passes this grip and its arguments to
 * a static FirearmHooks method and returns that result as is. The slot test compares references,
 * so a second ErgonomicGrip held anywhere else leaves the recoil value untouched.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips;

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

public class ErgonomicGrip extends Grips implements FirearmHook {
    {
        // Set in an instance initializer, so every new instance carries this sprite; the image
        // field is inherited from the superclasses.
        image = Firearms.ERGONOMIC_GRIP;
    }


    /**
     * Accepts every firearm type except SNIPER; since only equality with SNIPER is tested, a null
     * type also yields true.
     */
    @Override
    public boolean isCompatibleWith(Firearm.FirearmType type){
        return type != Firearm.FirearmType.SNIPER;
    }

    /**
     * The parameter is the recoil angle reaching this hook; the method either scales it or returns
     * it unchanged, and keeps no state between calls.
     */
    @Override
    public float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float spreadAngle) {
        // Identity test against the module that firearm.modules.get(4) returns: the effect applies
        // only when this very object sits there, not to another instance or a grip held elsewhere.
        if (firearm.modules.get(4) == this) {
            // Example: an incoming angle of 10 leaves as 7.0.
            spreadAngle = spreadAngle * 0.70f;//降低30%后坐角度
        }
        return spreadAngle;
    }


    /***       以下是框架代码           ***/

    @Override
    public void modifyAimingColors(Hero hero, Firearm firearm, GameHooks.AimingColors aimingColors) {
        // Hands the aiming-colors object and this grip to FirearmHooks; nothing comes back, so the
        // grip itself changes no returned value here.
        FirearmHooks.onAimStart(this, hero, firearm, aimingColors);
    }

    /**
     * From here on each hook adds nothing grip-specific: it forwards this instance and its
     * arguments to a static FirearmHooks method and returns exactly what that method returns, so
     * changing these results means changing FirearmHooks, not this class.
     */
    @Override
    public int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int bulletDamage) {
        return FirearmHooks.modifyClipCapacity(this, hero, firearm, bulletDamage);
    }

    @Override
    public int modifyFirearmBulletImage(Hero hero, Firearm firearm, int bulletImage) {
        return FirearmHooks.modifyFireRate(this, hero, firearm, bulletImage);
    }

    @Override
    public int modifyFirearmBulletTrail(Hero hero, Firearm firearm, int bulletTrail) {
        return FirearmHooks.modifyRecoil(this, hero, firearm, bulletTrail);
    }

    @Override
    public int modifyFirearmDR(Hero hero, Firearm firearm, int DR) {
        return FirearmHooks.modifySpread(this, hero, firearm, DR);
    }

    @Override
    public float modifyFirearmDecaySpeed(Hero hero, Firearm firearm, float decaySpeed) {
        return FirearmHooks.modifyFireDelay(this, hero, firearm, decaySpeed);
    }

    @Override
    public GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle fireStyle) {
        return FirearmHooks.selectFireStyle(this, hero, firearm, fireStyle);
    }

    @Override
    public float modifyFirearmFiringSpeed(Hero hero, Firearm firearm, float firingSpeed) {
        return FirearmHooks.modifyAimTime(this, hero, firearm, firingSpeed);
    }

    @Override
    public void modifyFirearmIndicator(Hero hero, Firearm firearm, GameHooks.FirearmIndicatorState indicator) {
        FirearmHooks.onIndicatorUpdate(this, hero, firearm, indicator);
    }

    @Override
    public int modifyFirearmMaxAmmo(Hero hero, Firearm firearm, int shootAmount) {
        return FirearmHooks.modifyBurstCount(this, hero, firearm, shootAmount);
    }

    @Override
    public float modifyFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float maxSpreadAngle) {
        return FirearmHooks.modifyBulletSpeed(this, hero, firearm, maxSpreadAngle);
    }

    @Override
    public int modifyFirearmMeleeDamage(Hero hero, Firearm firearm, int meleeDamage) {
        return FirearmHooks.modifyPierce(this, hero, firearm, meleeDamage);
    }

    @Override
    public float modifyFirearmMinSpreadAngle(Hero hero, Firearm firearm, float minSpreadAngle) {
        return FirearmHooks.modifyDamageMultiplier(this, hero, firearm, minSpreadAngle);
    }

    @Override
    public float modifyFirearmMovePenalty(Hero hero, Firearm firearm, float movePenalty) {
        return FirearmHooks.modifyRange(this, hero, firearm, movePenalty);
    }

    @Override
    public int modifyFirearmNoiseRange(Hero hero, Firearm firearm, int noiseRange) {
        return FirearmHooks.modifyAmmoCost(this, hero, firearm, noiseRange);
    }

    @Override
    public float modifyFirearmReloadSpeed(Hero hero, Firearm firearm, float reloadSpeed) {
        return FirearmHooks.modifyCritChance(this, hero, firearm, reloadSpeed);
    }

    @Override
    public ReloadStyle modifyFirearmReloadStyle(Hero hero, Firearm firearm, ReloadStyle reloadStyle) {
        return FirearmHooks.selectReloadStyle(this, hero, firearm, reloadStyle);
    }

    @Override
    public int modifyFirearmSTRReq(Hero hero, Firearm firearm, int str) {
        return FirearmHooks.modifyReloadAmount(this, hero, firearm, str);
    }

    @Override
    public String modifyFirearmSound(Hero hero, Firearm firearm, String sound) {
        return FirearmHooks.modifyFireSound(this, hero, firearm, sound);
    }

    @Override
    public float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float spreadAngle) {
        return FirearmHooks.modifyNoise(this, hero, firearm, spreadAngle);
    }

    @Override
    public boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char hittingChar, Callback callback) {
        // The callback is only passed along and never invoked in this class; the boolean result is
        // the one FirearmHooks returns.
        return FirearmHooks.onBulletImpact(this, hero, bullet, cell, hittingChar, callback);
    }

    @Override
    public int hookPriority() {
        // Ordering among hooks is not set here; the value comes from GameHookDefaults, computed
        // from this instance.
        return GameHookDefaults.getDefaultValue(this);
    }


    @Override
    public void onFirearmMuzzleFlash(Hero hero, Firearm firearm) {
        FirearmHooks.onFirearmEquip(this, hero, firearm);
    }

    @Override
    public boolean onFirearmReload(Hero hero, Firearm firearm) {
        // Returns the boolean from FirearmHooks unchanged; the grip adds no condition of its own.
        return FirearmHooks.canFirearmFire(this, hero, firearm);
    }

    @Override
    public void onFirearmReloaded(Hero hero, Firearm firearm) {
        FirearmHooks.onFirearmUpdate(this, hero, firearm);
    }
}
