package com.obletra.shatteredpixeldungeon.mechanics.stats;

/**
 * Stats that a {@link StatProvider} can contribute to.
 */
public enum StatType {

    SPEED,

    ACTION_TIME_SCALE,

    EVASION,

    ACCURACY,

    ATTACK_DAMAGE,

    DEFENSE,

    VIEW_DISTANCE,

    MAX_HP,

    REGEN_RATE,

    HEALING_MULTIPLIER,

    ELEMENT_RESIST,

    STRENGTH,

}
