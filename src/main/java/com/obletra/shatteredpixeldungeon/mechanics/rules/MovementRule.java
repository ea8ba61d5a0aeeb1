/*
 * A check that says whether a step between two cells is blocked.
 */
package com.obletra.shatteredpixeldungeon.mechanics.rules;

@FunctionalInterface
public interface MovementRule {
    boolean isStepBlocked(int from, int to);
}
