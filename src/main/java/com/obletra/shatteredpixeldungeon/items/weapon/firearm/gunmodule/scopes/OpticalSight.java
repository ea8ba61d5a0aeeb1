/*
 * OpticalSight is the base sight module and, as an exact instance, the sniper-only long sight.
 * Most hooks are final and forward to FirearmHooks with this module, the hero and the firearm,
 * returning that result unchanged. The non-final spread, damage-reduction and recoil hooks hold
 * the long sight's own rules. Those rules apply only when it is the module at index 1 and are
 * scaled by the hero's Aiming stacks, with three stacks counting as full aim. Every non-final rule
 * except recoil first checks for the exact class, so a subclass gets pass-through values unless it
 * overrides the method itself.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes;

import hooks.FirearmHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.utils.Callback;

public class OpticalSight extends GunModule implements FirearmHook {
    {
        image = Firearms.LONG_SIGHT;
    }

    /**
     * Full aim means an Aiming buff with at least 3 stacks; no buff counts as not aimed.
     */
    private boolean isMaxAim(Hero owner) {
        Aiming aiming = owner.buff(Aiming.class);
        return aiming != null && aiming.stacks >= 3;
    }

    /**
     * The priority is taken per instance from GameHookDefaults, and final stops sight subclasses
     * from reordering themselves.
     */
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public boolean isCompatibleWith(Firearm.FirearmType type) {
        // The exact-class test limits only the plain long sight to snipers; subclasses fall back
        // to GunModule's rule unless they override this method.
        if (this.getClass() == OpticalSight.class)
            return type == Firearm.FirearmType.SNIPER;
        return super.isCompatibleWith(type);
    }

    @Override
    public final void modifyAimingColors(Hero owner, Firearm firearm, GameHooks.AimingColors colors) {
        FirearmHooks.onAimStart(this, owner, firearm, colors);
    }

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
    public int modifyFirearmDR(Hero owner, Firearm firearm, int original) {
        // Subclasses inherit a pure pass-through here.
        if (this.getClass() != OpticalSight.class)
            return original;
        if (firearm.modules.get(1) == this && isMaxAim(owner)) {
            // At full aim in slot 1, the incoming value is scaled by 0.7 and rounded, so 10
            // becomes 7 and 5 becomes 4 (3.5 rounds up).
            return Math.round(original * 0.7f);
        }
        return original;
    }

    @Override
    public final float modifyFirearmDecaySpeed(Hero owner, Firearm firearm, float originalSpeed) {
        return FirearmHooks.modifyFireDelay(this, owner, firearm, originalSpeed);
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
    public float modifyFirearmMaxSpreadAngle(Hero owner, Firearm firearm, float original) {
        if (this.getClass() != OpticalSight.class)
            return original;
        // Below full aim the maximum spread widens by a flat 10, so 20 becomes 30; at three or
        // more stacks it stays 20.
        if (firearm.modules.get(1) == this && !isMaxAim(owner))
            return original + 10;
        return original;
    }

    @Override
    public final int modifyFirearmMeleeDamage(Hero owner, Firearm firearm, int damageReduction) {
        return FirearmHooks.modifyPierce(this, owner, firearm, damageReduction);
    }

    @Override
    public float modifyFirearmMinSpreadAngle(Hero owner, Firearm firearm, float original) {
        if (this.getClass() != OpticalSight.class)
            return original;
        if (firearm.modules.get(1) == this) {
            Aiming aiming = owner.buff(Aiming.class);
            if (aiming != null && aiming.stacks >= 3) {
                // Like MediumSight, this ignores the incoming value and scales the firearm's base
                // minSpreadAngle, so 6 gives 4.02 at full aim.
                return firearm.minSpreadAngle * 0.67f;
            }
        }
        return original;
    }

    @Override
    public final float modifyFirearmMovePenalty(Hero owner, Firearm firearm, float movePenalty) {
        return FirearmHooks.modifyRange(this, owner, firearm, movePenalty);
    }

    @Override
    public final int modifyFirearmNoiseRange(Hero owner, Firearm firearm, int clipCapacity) {
        return FirearmHooks.modifyAmmoCost(this, owner, firearm, clipCapacity);
    }

    /**
     * Unlike the other delegating hooks this one is not final, which lets a subclass such as
     * AuxiliarySight swap in its own recoil rule.
     */
    @Override
    public float modifyFirearmRecoilAngle(Hero owner, Firearm firearm, float minSpreadAngle) {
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
    public float modifyFirearmSpreadAngle(Hero owner, Firearm firearm, float original) {
        if (this.getClass() != OpticalSight.class)
            return original;
        if (firearm.modules.get(1) == this) {
            Aiming aiming = owner.buff(Aiming.class);
            if (aiming != null) {
                int stacks = aiming.stacks;
                // Each stack takes off 4, with an extra 4 from three stacks up and no cap. An
                // incoming 40 becomes 36, 32, 24 and 20 at one to four stacks.
                float reduction = stacks * 4.0f;
                original -= stacks >= 3 ? reduction + 4 : reduction;
                return original;
            }
        }
        return original;
    }

    /**
     * The hit callback is forwarded uncalled, and FirearmHooks decides the returned boolean.
     */
    @Override
    public final boolean onBulletHitCell(Hero owner, Bullet bullet, int cell, Char target, Callback onHitEffectFinished) {
        return FirearmHooks.onBulletImpact(this, owner, bullet, cell, target, onHitEffectFinished);
    }

    @Override
    public final void onFirearmMuzzleFlash(Hero owner, Firearm firearm) {
        FirearmHooks.onFirearmEquip(this, owner, firearm);
    }

    @Override
    public final boolean onFirearmReload(Hero owner, Firearm firearm) {
        // The reload hook's boolean is whatever FirearmHooks.canFirearmFire reports for this
        // sight.
        return FirearmHooks.canFirearmFire(this, owner, firearm);
    }

    @Override
    public final void onFirearmReloaded(Hero owner, Firearm firearm) {
        FirearmHooks.onFirearmUpdate(this, owner, firearm);
    }
}
