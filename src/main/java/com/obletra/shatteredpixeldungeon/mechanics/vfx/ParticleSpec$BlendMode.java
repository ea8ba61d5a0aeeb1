package com.obletra.shatteredpixeldungeon.mechanics.vfx;

public enum ParticleSpec$BlendMode {
    NORMAL,
    LIGHT,
    SCREEN,
    MULTIPLY
}
