/*
 * Fallback behaviour for WorldAndDropHook, with the rule argument never read. allowHeroLevelChange
 * and canNaturalRegen return true. Every other boolean method returns false, including onBuffAdd,
 * onBuffAffect, onCloverCheck and onTileInteract. Modifiers hand back their input, and the void
 * events have empty bodies.
 */
package hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/**
 * Default implementations for WorldAndDropHook: callbacks do nothing, modifiers return
 * the given value unchanged; level changes are allowed, other checks return false.
 */
public final class WorldAndDropHooks {
    
    /**
     * Returns true for any hero, unlike the false-returning checks in this class.
     */
    public static boolean allowHeroLevelChange(WorldAndDropHook rule, Hero hero) {
        return true;
    }
    
    /**
     * The mob class is ignored; a base drop chance of 0.05f stays 0.05f.
     */
    public static float modifyDropChance(WorldAndDropHook rule, Hero hero, Class mob, float baseChance) {
        return baseChance;
    }
    
    /**
     * baseRegen of 10 returns 10; a negative value also passes through untouched.
     */
    public static int modifyCharRegen(WorldAndDropHook rule, Char c, int baseRegen) {
        return baseRegen;
    }
    
    /**
     * Answers false for every buff and character; allowBuffDetach below does the same.
     */
    public static boolean allowBuffAttach(WorldAndDropHook rule, Char c, Buff buff) {
        return false;
    }
    
    public static boolean allowBuffDetach(WorldAndDropHook rule, Char c, Buff buff) {
        return false;
    }
    
    public static boolean canHeroPickUp(WorldAndDropHook rule, Hero hero) {
        return false;
    }
    
    public static void onLevelEnter(WorldAndDropHook rule, Hero hero) {}
    
    public static void onLevelExit(WorldAndDropHook rule, Hero hero) {}
    
    public static void onItemDrop(WorldAndDropHook rule, Hero hero, Item item, int cell, boolean intentional) {}
    
    public static void onSpriteUpdate(WorldAndDropHook rule, Char ch, CharSprite sprite) {}
    
    /**
     * time is ignored, so any action length gets false.
     */
    public static boolean allowHeroAction(WorldAndDropHook rule, Hero hero, int time) {
        return false;
    }

    // Defaults for the WorldAndDropHook methods, under their names: regen is allowed, the
    // modifiers pass their value through, the checks answer false and the events do nothing.

    public static boolean canNaturalRegen(WorldAndDropHook rule, Hero hero) {
        return true;
    }

    /**
     * The buff class is not inspected; a duration of 20f stays 20f.
     */
    public static float modifyBuffDuration(WorldAndDropHook rule, Hero hero, Class<? extends Buff> buffCls, float baseDur) {
        return baseDur;
    }

    public static int modifyHealing(WorldAndDropHook rule, Char ch, int amount) {
        return amount;
    }

    /**
     * Although named as an event, it returns a boolean and answers false, leaving the buff
     * untouched.
     */
    public static boolean onBuffAdd(WorldAndDropHook rule, Char ch, Buff newBuff) {
        return false;
    }

    public static boolean onBuffAffect(WorldAndDropHook rule, Char ch, Buff buff) {
        return false;
    }

    public static boolean onCloverCheck(WorldAndDropHook rule, Hero hero) {
        return false;
    }

    public static void onDewCollected(WorldAndDropHook rule, Hero hero) {}

    public static void onHeroAct(WorldAndDropHook rule, Hero hero) {}

    /**
     * Runs the same empty body whether or not broken is set.
     */
    public static void onItemThrowLanded(WorldAndDropHook rule, Hero hero, Item item, int pos, boolean broken) {}

    public static void onSpriteResetColor(WorldAndDropHook rule, Char ch, CharSprite sprite) {}

    public static boolean onTileInteract(WorldAndDropHook rule, Hero hero, int pos) {
        return false;
    }
}
