package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

/**
 * Points at which a hook fires.
 */
public enum HookTrigger {
    START,
    HALF,
    END,
    BOUNDARY,
    // Resonance triggers: odd / even step.
    ODD_STEP,
    EVEN_STEP,
    ECHO_BOUNCE;

    /**
     * Only ODD_STEP and EVEN_STEP count; ECHO_BOUNCE does not.
     */
    public boolean isResonance() { return this == ODD_STEP || this == EVEN_STEP; }
}
