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
}
