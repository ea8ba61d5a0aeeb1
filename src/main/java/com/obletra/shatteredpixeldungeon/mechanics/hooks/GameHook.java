/*
 * A hook type whose only member is a priority value that defaults to zero.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

public interface GameHook {
    default int hookPriority() { return 0; }
}
