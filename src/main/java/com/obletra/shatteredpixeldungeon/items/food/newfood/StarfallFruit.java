/*
 * A berry that first runs the parent's eating effect, then applies the StarShelter buff to the
 * hero with no further setup.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StarShelter;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class StarfallFruit extends DungeonBerry {
    public StarfallFruit() {image = 57;}
    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);
        Buff.affect(hero, StarShelter.class);
    }
}
