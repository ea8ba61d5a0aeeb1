/*
 * Fallback behaviour for MovementHook: movement checks answer false, cost and step modifiers
 * return their input, and step and vision events do nothing. Only onCharMove uses its rule,
 * forwarding to that rule's own two-argument onCharMove.
 */
package hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;

/**
 * Default implementations for MovementHook: callbacks do nothing, modifiers return
 * the given value unchanged and checks return false.
 */
public final class MovementHooks {
    
    public static boolean allowMovement(MovementHook rule) {
        return false;
    }
    
    public static float modifyCharMoveCost(MovementHook rule, Char c, float moveCost) {
        return moveCost;
    }
    
    public static float modifyHeroMoveCost(MovementHook rule, Hero hero, float moveCost) {
        return moveCost;
    }
    
    public static int modifyHeroSteps(MovementHook rule, Hero hero, int steps) {
        return steps;
    }
    
    public static void onCharStep(MovementHook rule, Char c, int newPos) {}
    
    // Forwards to the two-argument variant, dropping the origin cell.
    public static void onCharMove(MovementHook rule, Char c, int fromPos, int toPos) {
        // fromPos is dropped here, so a move from cell 10 to cell 11 reaches the rule as
        // onCharMove(c, 11); whatever that overload does decides the outcome.
        rule.onCharMove(c, toPos);
    }
    
    public static void onHeroStep(MovementHook rule, Hero hero) {}
    
    public static boolean canHeroMove(MovementHook rule, Hero hero) {
        return false;
    }
    
    /**
     * None of the field-of-view arrays is read or written.
     */
    public static void onHeroVisionUpdate(MovementHook rule, Hero hero, boolean[] oldFov, boolean[] newFov, int oldViewDist, int newViewDist, int fovSize, int newCell) {}
}
