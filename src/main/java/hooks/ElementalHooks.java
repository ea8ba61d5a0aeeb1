/*
 * Fallback behaviour for ElementalHook: each static method ignores the rule, hero, element key and
 * item and returns currentValue as given.
 */
package hooks;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.ElementalHook;

/**
 * Default implementations for ElementalHook: each returns the given value unchanged.
 */
public final class ElementalHooks {
    
    /**
     * A resistance of 0.25f stays 0.25f for any elemPath.
     */
    public static float modifyElementalResistance(ElementalHook rule, Hero hero, String elemPath, Object item, float currentValue) {
        return currentValue;
    }
    
    public static float modifyElementalDamage(ElementalHook rule, Hero hero, String elemType, Object item, float currentValue) {
        return currentValue;
    }
    
    public static float modifyElementalClassBonus(ElementalHook rule, Hero hero, Class charClass, float currentValue) {
        return currentValue;
    }
}
