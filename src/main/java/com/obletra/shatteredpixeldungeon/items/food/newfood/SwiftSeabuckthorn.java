/*
 * A berry that first runs the parent's eating effect, then applies or prolongs TimeEntangle on the
 * hero with a duration of 6.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.TimeEntangle;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class SwiftSeabuckthorn extends DungeonBerry {
    public SwiftSeabuckthorn() {image = 50;}
    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);
        Buff.prolong(hero, TimeEntangle.class, 6);
    }
}
