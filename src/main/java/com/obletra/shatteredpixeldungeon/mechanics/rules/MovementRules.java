/*
 * Holds a global list of movement rules and reports a step as blocked as soon as any one rule
 * blocks it.
 */
package com.obletra.shatteredpixeldungeon.mechanics.rules;

import java.util.concurrent.CopyOnWriteArrayList;

public final class MovementRules {

    /**
     * Copy-on-write lets rules register while a check iterates over a snapshot; addIfAbsent keeps
     * one copy of an equal rule.
     */
    private static final CopyOnWriteArrayList<MovementRule> RULES = new CopyOnWriteArrayList<>();

    /**
     * Returns true if any registered rule blocks the step from one cell to another.
     */
    public static boolean isStepBlocked(int from, int to) {
        if (RULES.isEmpty()) {
            return false;
        }
        for (MovementRule rule : RULES) {
            if (rule.isStepBlocked(from, to)) {
                return true;
            }
        }
        return false;
    }

    public static void register(MovementRule rule) {
        if (rule != null) {
            RULES.addIfAbsent(rule);
        }
    }
}
