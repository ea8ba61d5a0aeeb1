/*
 * A berry that first runs the parent's eating effect, then applies RebirthBuff to the hero and
 * calls set with 10 on it.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.RebirthBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class SpringKumquat extends DungeonBerry {
    public SpringKumquat() {image = 51;}
    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);
        Buff.affect(hero, RebirthBuff.class).set(10f);
    }
}
