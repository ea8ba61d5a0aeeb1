/*
 * Fallback behaviour for WandHook, with the rule argument never read: damage, charge count and
 * per-cast charge pass through, zap, use and echo events do nothing, and allowWandZap and
 * canWandUse answer false.
 */
package hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;

/**
 * Default implementations for WandHook: callbacks do nothing, modifiers return
 * the given value unchanged and checks return false.
 */
public final class WandHooks {
    
    public static int modifyWandDamage(WandHook rule, Hero hero, Wand wand, Char target, int damage) {
        return damage;
    }
    
    /**
     * baseCharges of 4 returns 4 for any wand.
     */
    public static int modifyWandCharges(WandHook rule, Hero hero, Wand wand, int baseCharges) {
        return baseCharges;
    }
    
    /**
     * chargesPerCast is a float, so fractional costs like 0.5f pass through intact.
     */
    public static float modifyWandCharge(WandHook rule, Hero hero, Wand wand, float chargesPerCast) {
        return chargesPerCast;
    }
    
    /**
     * The Ballistica bolt is neither read nor altered.
     */
    public static void onWandZap(WandHook rule, Hero hero, Wand wand, Ballistica bolt) {}
    
    public static void onWandUse(WandHook rule, Hero hero, Wand wand) {}

    public static void onAfterWandEcho(WandHook rule, Hero hero, Wand wand, Ballistica trajectory) {}
    
    public static boolean allowWandZap(WandHook rule, Hero hero, Wand wand, Ballistica bolt) {
        return false;
    }
    
    public static boolean canWandUse(WandHook rule, Hero hero, Wand wand) {
        return false;
    }
}
