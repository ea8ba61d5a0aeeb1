/*
 * Pad is a postfix gun module that passes almost every FirearmHook callback to a static method in
 * FirearmHooks, handing over itself, the hero and the firearm, and returning that method's result
 * unchanged. Its one self-contained rule is in the decay-speed hook. When Pad holds the first
 * module slot and the hero's Overheating buff shows active recoil, the speed flowing through the
 * hook chain rises by 15%. Every forwarding override is final, so a subclass can change only the
 * decay-speed rule among these hooks.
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

public class Pad extends Postfix implements FirearmHook {
    {
        // The instance initializer runs for every Pad built through any constructor, so each
        // instance shows the PAD sprite.
        image = Firearms.PAD;
    }

    /**
     * The priority is not fixed here. It is looked up per instance in GameHookDefaults, so this
     * module's order among other hooks is set there.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    /**
     * This is a void callback, so the colors object passed in is the only channel for any change;
     * it goes to FirearmHooks as is.
     */
    @Override
    public final void modifyAimingColors(Hero owner, Firearm firearm, GameHooks.AimingColors colors) {
        FirearmHooks.onAimStart(this, owner, firearm, colors);
    }

    /**
     * From here on, each value-returning override gives back exactly what FirearmHooks returns, so
     * the final number, style or sound for Pad is decided entirely in that class.
     */
    @Override
    public final int modifyFirearmBulletDamage(Hero owner, Firearm firearm, int clipCapacity) {
        return FirearmHooks.modifyClipCapacity(this, owner, firearm, clipCapacity);
    }

    @Override
    public final int modifyFirearmBulletImage(Hero owner, Firearm firearm, int fireRate) {
        return FirearmHooks.modifyFireRate(this, owner, firearm, fireRate);
    }

    @Override
    public final int modifyFirearmBulletTrail(Hero owner, Firearm firearm, int recoil) {
        return FirearmHooks.modifyRecoil(this, owner, firearm, recoil);
    }

    @Override
    public final int modifyFirearmDR(Hero owner, Firearm firearm, int spread) {
        return FirearmHooks.modifySpread(this, owner, firearm, spread);
    }

    /**
     * This is the only hook Pad computes itself and the only one left non-final.
     */
    @Override
    public float modifyFirearmDecaySpeed(Hero owner, Firearm firearm, float originalSpeed) {
        // The check compares identity against index 0 of the firearm's modules, so a Pad in any
        // other slot returns the speed untouched.
        if (firearm.modules.get( 0 ) == this) {
            // A missing Overheating buff is allowed and simply skips the boost.
            Overheating overheating = owner.buff(Overheating.class);
            if (overheating != null) {
                // Only active recoil counts. For example, an incoming speed of 2.0 becomes 2.3
                // while currentRecoil is above 0, and stays 2.0 once it is 0 or less.
                if (overheating.currentRecoil > 0) {
                    originalSpeed *= 1.15f;
                }
            }
        }
        return originalSpeed;
    }

    @Override
    public final GunFireStyle modifyFirearmFireStyle(Hero owner, Firearm firearm, GunFireStyle baseStyle) {
        return FirearmHooks.selectFireStyle(this, owner, firearm, baseStyle);
    }

    @Override
    public final float modifyFirearmFiringSpeed(Hero owner, Firearm firearm, float movePenalty) {
        return FirearmHooks.modifyAimTime(this, owner, firearm, movePenalty);
    }

    @Override
    public final void modifyFirearmIndicator(Hero owner, Firearm firearm, GameHooks.FirearmIndicatorState indicator) {
        FirearmHooks.onIndicatorUpdate(this, owner, firearm, indicator);
    }

    @Override
    public final int modifyFirearmMaxAmmo(Hero owner, Firearm firearm, int dr) {
        return FirearmHooks.modifyBurstCount(this, owner, firearm, dr);
    }

    @Override
    public final float modifyFirearmMaxSpreadAngle(Hero owner, Firearm firearm, float fireRate) {
        return FirearmHooks.modifyBulletSpeed(this, owner, firearm, fireRate);
    }

    @Override
    public final int modifyFirearmMeleeDamage(Hero owner, Firearm firearm, int damageReduction) {
        return FirearmHooks.modifyPierce(this, owner, firearm, damageReduction);
    }

    @Override
    public final float modifyFirearmMinSpreadAngle(Hero owner, Firearm firearm, float recoilAngle) {
        return FirearmHooks.modifyDamageMultiplier(this, owner, firearm, recoilAngle);
    }

    @Override
    public final int modifyFirearmNoiseRange(Hero owner, Firearm firearm, int clipCapacity) {
        return FirearmHooks.modifyAmmoCost(this, owner, firearm, clipCapacity);
    }

    @Override
    public final float modifyFirearmMovePenalty(Hero owner, Firearm firearm, float maxSpreadAngle) {
        return FirearmHooks.modifyRange(this, owner, firearm, maxSpreadAngle);
    }

    @Override
    public final float modifyFirearmRecoilAngle(Hero owner, Firearm firearm, float minSpreadAngle) {
        return FirearmHooks.modifyAccuracy(this, owner, firearm, minSpreadAngle);
    }

    @Override
    public final float modifyFirearmReloadSpeed(Hero owner, Firearm firearm, float str) {
        return FirearmHooks.modifyCritChance(this, owner, firearm, str);
    }

    @Override
    public final ReloadStyle modifyFirearmReloadStyle(Hero owner, Firearm firearm, ReloadStyle baseStyle) {
        return FirearmHooks.selectReloadStyle(this, owner, firearm, baseStyle);
    }

    @Override
    public final int modifyFirearmSTRReq(Hero owner, Firearm firearm, int damage) {
        return FirearmHooks.modifyReloadAmount(this, owner, firearm, damage);
    }

    @Override
    public final String modifyFirearmSound(Hero owner, Firearm firearm, String sound) {
        return FirearmHooks.modifyFireSound(this, owner, firearm, sound);
    }

    @Override
    public final float modifyFirearmSpreadAngle(Hero owner, Firearm firearm, float movePenalty) {
        return FirearmHooks.modifyNoise(this, owner, firearm, movePenalty);
    }

    /**
     * The onHitEffectFinished callback is passed through rather than run here, so calling it is
     * left to FirearmHooks.onBulletImpact, whose boolean is returned as is.
     */
    @Override
    public final boolean onBulletHitCell(Hero owner, Bullet bullet, int cell, Char target, Callback onHitEffectFinished) {
        return FirearmHooks.onBulletImpact(this, owner, bullet, cell, target, onHitEffectFinished);
    }

    @Override
    public final void onFirearmMuzzleFlash(Hero owner, Firearm firearm) {
        FirearmHooks.onFirearmEquip(this, owner, firearm);
    }

    /**
     * The reload callback's boolean comes straight from FirearmHooks.canFirearmFire, and Pad adds
     * no condition of its own.
     */
    @Override
    public final boolean onFirearmReload(Hero owner, Firearm firearm) {
        return FirearmHooks.canFirearmFire(this, owner, firearm);
    }

    /**
     * Nothing is returned here, so any effect of this callback happens inside
     * FirearmHooks.onFirearmUpdate.
     */
    @Override
    public final void onFirearmReloaded(Hero owner, Firearm firearm) {
        FirearmHooks.onFirearmUpdate(this, owner, firearm);
    }
}
