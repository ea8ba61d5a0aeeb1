/*
 * Collects base, flat, multiplier and override contributions to one stat and logs each as a
 * StatContribution. finalValue adds all flat amounts to the base and then applies the product of
 * all multipliers, unless an override was set, which wins outright.
 */
package com.obletra.shatteredpixeldungeon.mechanics.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mutable accumulator of stat contributions; the result is read with {@link #finalValue()}.
 */
public final class StatAccumulator {

    private float baseValue;
    private float flatSum;
    private float multProduct = 1f;
    private Float overrideValue;     // last-wins short-circuit if non-null

    private final ArrayList<StatContribution> contributions = new ArrayList<>();

    public StatAccumulator(float baseValue) {
        // Going through setBase makes the log start with a BASE entry labelled base with no
        // source.
        setBase(null, "base", baseValue);
    }

    public StatAccumulator addFlat(Object source, String label, float value) {
        // Zero flats and, below, unit multipliers change nothing, so they are left out of the log.
        if (value == 0f) return this;
        flatSum += value;
        contributions.add(new StatContribution(source, label, StatContribution.Kind.FLAT, value));
        return this;
    }

    public StatAccumulator addMultiplier(Object source, String label, float factor) {
        if (factor == 1f) return this;
        multProduct *= factor;
        contributions.add(new StatContribution(source, label, StatContribution.Kind.MULTIPLIER, factor));
        return this;
    }

    public StatAccumulator setOverride(Object source, String label, float value) {
        // A later override replaces an earlier one; the earlier one stays in the log.
        overrideValue = value;
        contributions.add(new StatContribution(source, label, StatContribution.Kind.OVERRIDE, value));
        return this;
    }

    public StatAccumulator setBase(Object source, String label, float value) {
        baseValue = value;
        contributions.add(new StatContribution(source, label, StatContribution.Kind.BASE, value));
        return this;
    }

    public float baseValue() { return baseValue; }

    public float finalValue() {
        if (overrideValue != null) return overrideValue;
        // Call order does not matter: base 10, flats +2 and +3, multipliers 1.5 and 2 give (10 +
        // 5) * 3 = 45.
        return (baseValue + flatSum) * multProduct;
    }

    public List<StatContribution> contributions() {
        // Returns a read-only snapshot; later additions do not show up in it.
        return Collections.unmodifiableList(new ArrayList<>(contributions));
    }
}
