package com.obletra.shatteredpixeldungeon.mechanics.vfx;

/**
 * Settings shared by the vfx renderers (ShockwaveRing, SlashArc, TrailRenderer); each takes its
 * blend mode from here.
 */
public class ParticleSpec {

    public enum BlendMode {
        NORMAL,
        LIGHT,
        SCREEN,
        MULTIPLY
    }

}
