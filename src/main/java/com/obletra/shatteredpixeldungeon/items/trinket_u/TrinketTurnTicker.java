/*
 * A hidden neutral buff that, once per turn, passes each trinket from belongings.activeTrinkets()
 * to its onTrinketTurn; it persists through revival.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/** 每回合对英雄生效中的饰品调用 onTrinketTurn。 */
public class TrinketTurnTicker extends Buff {

    {
        type = buffType.NEUTRAL;
        announced = false;
        revivePersists = true;
    }

    @Override
    public boolean act() {
        if (target instanceof Hero && target.isAlive()) {
            tick((Hero) target);
        }
        // Spends one turn unconditionally, so it stays scheduled even when the target is dead or
        // not a Hero.
        spend(1f);
        return true;
    }

    /** hero 或其 belongings 为 null 时不做任何事。 */
    public static void tick(Hero h) {
        if (h == null || h.belongings == null) return;
        for (EquipTrinket t : h.belongings.activeTrinkets()) {
            t.onTrinketTurn(h);
        }
    }
}
