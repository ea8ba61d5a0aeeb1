package com.obletra.shatteredpixeldungeon.mechanics.combat;

/**
 * Sources implementing this choose their own icon and color, overriding every type-based choice
 * except an elemental icon.
 */
public interface DamageVisualSource {

    // icon resolve
    int damageFloatingIcon();

    // status color
    int damageStatusColor();
}
