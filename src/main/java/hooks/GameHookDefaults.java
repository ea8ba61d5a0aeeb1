package hooks;

import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHook;

/**
 * Default implementation for GameHook.
 */
public final class GameHookDefaults {
    
    /**
     * Always 0. rule is not read, so any rule, including null, yields 0.
     */
    public static int getDefaultValue(GameHook rule) {
        return 0;
    }

    /**
     * The default hook priority, the same 0 as getDefaultValue.
     */
    public static int hookPriority(GameHook rule) {
        return getDefaultValue(rule);
    }

    public static int defaultHookPriorityFor(GameHook rule) {
        return getDefaultValue(rule);
    }
}
