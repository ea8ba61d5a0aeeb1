/*
 * Fallback behaviour for every FirearmHook entry point, with the rule argument never read. Aiming,
 * indicator, equip and update callbacks have empty bodies. Every modify method returns the number,
 * sound or value it receives. selectFireStyle and selectReloadStyle return the proposed style, and
 * onBulletImpact and canFirearmFire both answer false. There is no shared state, so calls may come
 * in any order.
 */
package hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.utils.Callback;

/**
 * Default implementations for FirearmHook: callbacks do nothing, modifiers return
 * the given value unchanged and checks return false.
 */
public final class FirearmHooks {
    
    /**
     * The AimingColors object is received but not changed.
     */
    public static void onAimStart(FirearmHook rule, Hero hero, Firearm firearm, GameHooks.AimingColors colors) {}
    
    public static int modifyClipCapacity(FirearmHook rule, Hero hero, Firearm firearm, int clip) {
        return clip;
    }
    
    /**
     * time comes back as given, so a rate of 3 stays 3; clip, power, spread, count and pierce in
     * the neighbouring methods follow the same rule.
     */
    public static int modifyFireRate(FirearmHook rule, Hero hero, Firearm firearm, int time) {
        return time;
    }
    
    public static int modifyRecoil(FirearmHook rule, Hero hero, Firearm firearm, int power) {
        return power;
    }
    
    public static int modifySpread(FirearmHook rule, Hero hero, Firearm firearm, int spread) {
        return spread;
    }
    
    public static float modifyFireDelay(FirearmHook rule, Hero hero, Firearm firearm, float baseDelay) {
        return baseDelay;
    }
    
    /**
     * Keeps the proposed style, so a null proposal is returned as null.
     */
    public static GunFireStyle selectFireStyle(FirearmHook rule, Hero hero, Firearm firearm, GunFireStyle proposed) {
        return proposed;
    }
    
    public static float modifyAimTime(FirearmHook rule, Hero hero, Firearm firearm, float baseTime) {
        return baseTime;
    }
    
    /**
     * The FirearmIndicatorState is left as received.
     */
    public static void onIndicatorUpdate(FirearmHook rule, Hero hero, Firearm firearm, GameHooks.FirearmIndicatorState state) {}
    
    public static int modifyBurstCount(FirearmHook rule, Hero hero, Firearm firearm, int count) {
        return count;
    }
    
    public static float modifyBulletSpeed(FirearmHook rule, Hero hero, Firearm firearm, float baseSpeed) {
        return baseSpeed;
    }
    
    public static int modifyPierce(FirearmHook rule, Hero hero, Firearm firearm, int pierce) {
        return pierce;
    }
    
    /**
     * baseMult 1.0f returns 1.0f and 2.0f returns 2.0f, whatever the firearm.
     */
    public static float modifyDamageMultiplier(FirearmHook rule, Hero hero, Firearm firearm, float baseMult) {
        return baseMult;
    }
    
    public static float modifyRange(FirearmHook rule, Hero hero, Firearm firearm, float baseRange) {
        return baseRange;
    }
    
    /**
     * An ammo cost of 1 stays 1; no bound is applied, so 0 or a negative cost also passes through.
     */
    public static int modifyAmmoCost(FirearmHook rule, Hero hero, Firearm firearm, int baseCost) {
        return baseCost;
    }
    
    public static float modifyAccuracy(FirearmHook rule, Hero hero, Firearm firearm, float baseAcc) {
        return baseAcc;
    }
    
    public static float modifyCritChance(FirearmHook rule, Hero hero, Firearm firearm, float baseCrit) {
        return baseCrit;
    }
    
    /**
     * Returns proposed without inspecting it.
     */
    public static ReloadStyle selectReloadStyle(FirearmHook rule, Hero hero, Firearm firearm, ReloadStyle proposed) {
        return proposed;
    }
    
    public static int modifyReloadAmount(FirearmHook rule, Hero hero, Firearm firearm, int amount) {
        return amount;
    }
    
    /**
     * The sound name is returned as is, including null.
     */
    public static String modifyFireSound(FirearmHook rule, Hero hero, Firearm firearm, String baseSound) {
        return baseSound;
    }
    
    public static float modifyNoise(FirearmHook rule, Hero hero, Firearm firearm, float baseNoise) {
        return baseNoise;
    }
    
    /**
     * Never calls callback and returns false for any cell, character or bullet.
     */
    public static boolean onBulletImpact(FirearmHook rule, Hero hero, Bullet bullet, int cell, Char ch, Callback callback) {
        return false;
    }
    
    public static void onFirearmEquip(FirearmHook rule, Hero hero, Firearm firearm) {}
    
    /**
     * Answers false for any hero and firearm.
     */
    public static boolean canFirearmFire(FirearmHook rule, Hero hero, Firearm firearm) {
        return false;
    }
    
    public static void onFirearmUpdate(FirearmHook rule, Hero hero, Firearm firearm) {}
}
