/*
 * Carries one hit's victim, its source and a mutable damage amount, plus a breakdown that starts
 * null, for onBeforeDamage to inspect and change.
 */
package com.obletra.shatteredpixeldungeon.mechanics.damagedis;

import com.obletra.shatteredpixeldungeon.actors.Char;

public class DamageParcel {
    public final Char victim;
    public final Object source; // 伤害来源
    public int damage;
    public DamageBreakdown breakdown = null; // 伤害分解

    public DamageParcel(Char victim, Object source, int damage) {
        this.victim = victim;
        this.source = source;
        this.damage = damage;
    }
}
