/*
 * Runs firearm values and events through the hero's FirearmHook list, in the order
 * GameHooks.snapshot gives it. Each modify-style trigger passes the running value from one hook to
 * the next, so hook order changes the result. Most triggers then clamp the final value to a floor
 * or range. Event triggers call every hook, except the bullet-hit trigger, which stops at the
 * first hook that claims the hit. Style and indicator triggers hand hooks an object that they may
 * change or replace.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.watabou.utils.Callback;

final class FirearmHooks {

    /**
     * Hooks adjust the raw angle first, then it is clamped between the hook-adjusted minimum and
     * maximum spread angles. For example, if the hooks give 12 with a minimum of 2 and a maximum
     * of 10, the result is min(10, max(2, 12)) = 10.
     */
    public static float triggerFirearmSpreadAngle(Hero hero, Firearm firearm, float value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmSpreadAngle(hero, firearm, value);
        }
        // the lower bound is resolved before the upper bound
        float minSpread = triggerFirearmMinSpreadAngle(hero, firearm, firearm.minSpreadAngle);
        // The maximum is applied last, so it wins if the two bounds cross. With a minimum of 8, a
        // maximum of 5 and a value of 3, max(8, 3) = 8 and then min(5, 8) = 5.
        return Math.min(triggerFirearmMaxSpreadAngle(hero, firearm, firearm.maxSpreadAngle),
                Math.max(minSpread, value));
    }

    public static int triggerFirearmNoiseRange(Hero hero, Firearm firearm, int value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmNoiseRange(hero, firearm, value);
        }
        // A negative sum from the hooks becomes zero, so the noise range never drops below zero.
        return Math.max(0, value);
    }

    public static void triggerFirearmMuzzleFlash(Hero hero, Firearm firearm) {
        // The shot is recorded with TraitPool before any hook runs, so it is counted even when the
        // hero has no firearm hooks.
        TraitPool.recordGunShot(hero);
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            hook.onFirearmMuzzleFlash(hero, firearm);
        }
    }

    public static void triggerFirearmReloaded(Hero hero, Firearm firearm) {
        if (hero == null) {
            return;
        }
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            hook.onFirearmReloaded(hero, firearm);
        }
    }

    public static GunFireStyle triggerFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle style) {
        // The copy is taken before the null check, so style must be non-null. For a null hero, the
        // unmodified copy is returned.
        GunFireStyle result = style.copy();
        if (hero == null) {
            return result;
        }
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            GunFireStyle modified = hook.modifyFirearmFireStyle(hero, firearm, result);
            // A hook that returns null keeps the previous result, which lets it pass on the style
            // without changing it.
            if (modified != null) {
                result = modified;
            }
        }
        return result;
    }

    public static ReloadStyle triggerFirearmReloadStyle(Hero hero, Firearm firearm, ReloadStyle style) {
        // Same pattern as the fire style: copy first, then a null hero returns the copy, and a
        // null return from a hook is ignored.
        ReloadStyle result = style.copy();
        if (hero == null) {
            return result;
        }
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            ReloadStyle modified = hook.modifyFirearmReloadStyle(hero, firearm, result);
            if (modified != null) {
                result = modified;
            }
        }
        return result;
    }

    public static GameHooks.FirearmIndicatorState triggerFirearmIndicator(Hero hero, Firearm firearm) {
        // A new state is built on every call, and hooks mutate it in place. A null hero or firearm
        // gets the default state.
        GameHooks.FirearmIndicatorState state = new GameHooks.FirearmIndicatorState();
        if (hero == null || firearm == null) {
            return state;
        }
        // This reads GameHooks.spriteFrameSnapshot rather than snapshot, unlike the other triggers
        // here.
        for (FirearmHook hook : GameHooks.spriteFrameSnapshot(hero).firearmHooks) {
            hook.modifyFirearmIndicator(hero, firearm, state);
        }
        return state;
    }

    public static GameHooks.AimingColors triggerAimingColors(Hero hero, Firearm firearm,
                                                             GameHooks.AimingColors colors) {
        // The caller's colors object is returned as it was passed in, and hooks change that same
        // instance rather than returning a new one.
        if (hero == null || firearm == null) {
            return colors;
        }
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            hook.modifyAimingColors(hero, firearm, colors);
        }
        return colors;
    }

    public static int triggerFirearmDR(Hero hero, int dr) {
        // The firearm comes from the equipped weapon, not from a parameter. For any other weapon,
        // the hooks are skipped and only the zero floor applies.
        KindOfWeapon weapon = hero.belongings.weapon();
        if (!(weapon instanceof Firearm)) {
            return Math.max(0, dr);
        }
        Firearm firearm = (Firearm) weapon;
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            dr = hook.modifyFirearmDR(hero, firearm, dr);
        }
        return Math.max(0, dr);
    }

    /**
     * There is no clamp or null check, so whatever the last hook returns is passed back, including
     * null.
     */
    public static String triggerFirearmSound(Hero hero, Firearm firearm, String sound) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            sound = hook.modifyFirearmSound(hero, firearm, sound);
        }
        return sound;
    }

    public static float triggerFirearmMovePenalty(Hero hero, Firearm firearm, float value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmMovePenalty(hero, firearm, value);
        }
        return Math.max(0f, value);
    }

    public static float triggerFirearmRecoilAngle(Hero hero, Firearm firearm, float value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmRecoilAngle(hero, firearm, value);
        }
        return Math.max(0f, value);
    }

    public static int triggerFirearmMeleeDamage(Hero hero, Firearm firearm, int damage) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            damage = hook.modifyFirearmMeleeDamage(hero, firearm, damage);
        }
        return Math.max(0, damage);
    }

    public static int triggerFirearmBulletDamage(Hero hero, Firearm firearm, int damage) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            damage = hook.modifyFirearmBulletDamage(hero, firearm, damage);
        }
        return Math.max(0, damage);
    }

    /**
     * Image and trail ids are returned without bounds, so hooks must return ids that are valid for
     * the caller.
     */
    public static int triggerFirearmBulletImage(Hero hero, Firearm firearm, int image) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            image = hook.modifyFirearmBulletImage(hero, firearm, image);
        }
        return image;
    }

    public static int triggerFirearmBulletTrail(Hero hero, Firearm firearm, int trail) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            trail = hook.modifyFirearmBulletTrail(hero, firearm, trail);
        }
        return trail;
    }

    public static int triggerFirearmMaxAmmo(Hero hero, Firearm firearm, int value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmMaxAmmo(hero, firearm, value);
        }
        // A floor of 1 keeps the ammo capacity above zero, even if hooks subtract more than the
        // base value.
        return Math.max(1, value);
    }

    public static float triggerFirearmDecaySpeed(Hero hero, Firearm firearm, float value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmDecaySpeed(hero, firearm, value);
        }
        // A floor of 0.01 keeps the rate positive. For example, if the hooks produce -0.5, the
        // result is 0.01.
        return Math.max(0.01f, value);
    }

    public static float triggerFirearmMinSpreadAngle(Hero hero, Firearm firearm, float value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmMinSpreadAngle(hero, firearm, value);
        }
        return Math.max(0f, value);
    }

    public static float triggerFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmMaxSpreadAngle(hero, firearm, value);
        }
        return Math.max(0f, value);
    }

    /**
     * A floor of 1 means the strength requirement is never zero or negative.
     */
    public static int triggerFirearmSTRReq(Hero hero, Firearm firearm, int value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmSTRReq(hero, firearm, value);
        }
        return Math.max(1, value);
    }

    /**
     * Firing and reload speeds share the same 0.01 floor as decay speed.
     */
    public static float triggerFirearmFiringSpeed(Hero hero, Firearm firearm, float value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmFiringSpeed(hero, firearm, value);
        }
        return Math.max(0.01f, value);
    }

    public static float triggerFirearmReloadSpeed(Hero hero, Firearm firearm, float value) {
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            value = hook.modifyFirearmReloadSpeed(hero, firearm, value);
        }
        return Math.max(0.01f, value);
    }

    public static boolean triggerFirearmReload(Hero hero, Firearm firearm) {
        boolean handled = false;
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            // The non-short-circuit |= calls every hook even after one reports the reload as
            // handled. The result is true if any hook returned true.
            handled |= hook.onFirearmReload(hero, firearm);
        }
        return handled;
    }

    /**
     * A null hero reports the hit as unhandled without consulting any hook.
     */
    public static boolean triggerBulletHitCell(Hero hero, Bullet bullet, int cell, Char ch, Callback callback) {
        if (hero == null) {
            return false;
        }
        for (FirearmHook hook : GameHooks.snapshot(hero).firearmHooks) {
            // The first hook that returns true takes the hit and the callback, and later hooks are
            // not called for this cell.
            if (hook.onBulletHitCell(hero, bullet, cell, ch, callback)) {
                return true;
            }
        }
        return false;
    }
}
