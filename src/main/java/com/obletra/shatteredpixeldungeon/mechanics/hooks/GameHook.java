package com.obletra.shatteredpixeldungeon.mechanics.hooks;

public interface GameHook {
    int hookPriority();
}
