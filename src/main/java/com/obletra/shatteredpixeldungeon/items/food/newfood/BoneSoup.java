/*
 * Stackable food with 300 energy that also heals up to 15 HP after the normal food effect; value()
 * returns twenty per item.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;

public class BoneSoup extends NewFood {

    {
        image = 3;
        energy = 300.0F;
        stackable = true;
    }

    @Override
    public void satisfy(Hero hero) {
        super.satisfy(hero);

        if (hero.HP < hero.HT) {
            int heal = 15;
            // Healing is capped at HT, so 95 of 100 HP heals only 5. At full HP both the heal and
            // the healing effect are skipped.
            hero.HP = Math.min(hero.HT, hero.HP + heal);
            hero.sprite.emitter().start(Speck.factory(Speck.HEALING), 0.4f, 2);
        }
    }

    @Override
    public int value() {
        return 20 * quantity;
    }
}
