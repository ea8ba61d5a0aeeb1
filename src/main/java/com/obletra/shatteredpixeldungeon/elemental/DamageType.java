/*
 * Lets a damage source report its physical damage-kind key string.
 */
package com.obletra.shatteredpixeldungeon.elemental;

public interface DamageType {
    public String getDamageType();
}
