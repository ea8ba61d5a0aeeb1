/*
 * A berry that, when eaten, starts Madness on the hero or lengthens the Madness already on them.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Madness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class RotberryFruit extends DungeonBerry {
    public RotberryFruit(){ image = 48; }
    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);
        Madness madness = hero.buff(Madness.class);
        if(madness == null){
            madness = new Madness();
            madness.set(1, 30);
            madness.attachTo(hero);
        }else{
            // Never shortens the effect: with 50 turns left it stays at 50, and with 10 left it
            // becomes 30.
            madness.duration = Math.max(madness.duration, 30);
        }
    }
}
