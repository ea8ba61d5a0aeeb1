/*
 * One logged step of a stat accumulation, where value is an amount or, for MULTIPLIER, a factor.
 */
package com.obletra.shatteredpixeldungeon.mechanics.stats;

public final class StatContribution {

    public enum Kind { BASE, FLAT, MULTIPLIER, OVERRIDE }

    public final Object source;
    public final String label;
    public final Kind kind;
    public final float value;

    public StatContribution(Object source, String label, Kind kind, float value) {
        this.source = source;
        // A null label becomes empty, so readers need no null check.
        this.label  = label == null ? "" : label;
        this.kind   = kind;
        this.value  = value;
    }
}
