/*
 * Carries the hero and the current theme string that reward entries read when they check
 * availability, weigh themselves and build their item.
 */
package com.obletra.shatteredpixeldungeon.mechanics.rewards;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/**
 * Context passed into reward callbacks.
 */
public class RewardContext {
    public final Hero hero;
    public final String theme;

    public RewardContext(Hero hero, String theme ) {
        this.hero = hero;
        this.theme = theme;
    }

}
