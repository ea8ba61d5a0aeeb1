/*
 * Fallback behaviour for FieldHook, with the rule argument never read: events do nothing,
 * modifiers return their value, checks return false, and overrideMobMove returns
 * MoveOverride.PASS.
 */
package hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;

/**
 * Default implementations for FieldHook: callbacks do nothing, modifiers return
 * the given value unchanged and checks return false.
 */
public final class FieldHooks {
    
    public static boolean isFieldBlocked(FieldHook rule, Hero hero, int cell) {
        return false;
    }
    
    /**
     * The GrassLoot item is ignored; a chance of 0.1f stays 0.1f.
     */
    public static float modifyGrassLoot(FieldHook rule, Char ch, GameHooks.GrassLoot item, float chance) {
        return chance;
    }
    
    public static void onFieldEnter(FieldHook rule, Char ch, Object field) {}
    
    public static float modifyFieldChance(FieldHook rule, Hero hero, int cell, float baseChance) {
        return baseChance;
    }
    
    /**
     * Returns PASS whether or not blocking is set, and for any cell.
     */
    public static GameHooks.MoveOverride overrideMobMove(FieldHook rule, Mob mob, int cell, boolean blocking) {
        return GameHooks.MoveOverride.PASS;
    }

    /**
     * Answers false for any hero, trap and cell.
     */
    public static boolean allowTrapTrigger(FieldHook rule, Hero hero, Trap trap, int cell) {
        return false;
    }

    public static boolean isFieldAffected(FieldHook rule, Char ch, int trapPos) {
        return false;
    }

    public static boolean canHeroFieldAct(FieldHook rule, Hero hero, int pos) {
        return false;
    }
}
