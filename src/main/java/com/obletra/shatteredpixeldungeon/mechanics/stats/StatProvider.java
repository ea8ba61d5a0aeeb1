/*
 * A game hook that adds its contributions for one stat of one character into the given
 * accumulator.
 */
package com.obletra.shatteredpixeldungeon.mechanics.stats;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHook;

public interface StatProvider extends GameHook {
    void contributeStats(Char target, StatType stat, StatAccumulator acc);
}
