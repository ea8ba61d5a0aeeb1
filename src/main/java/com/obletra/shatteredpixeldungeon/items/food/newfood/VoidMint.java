/*
 * A berry that first runs the parent's eating effect, then applies the SpiritForm buff to the hero
 * with no further setup.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class VoidMint extends DungeonBerry {
    public VoidMint() {image = 58;}
    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);
        Buff.affect(hero, SpiritForm.class);
    }
}
