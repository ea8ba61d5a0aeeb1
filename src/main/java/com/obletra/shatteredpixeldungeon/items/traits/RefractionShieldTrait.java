/*
 * Turns each dodge the hero makes into barrier shielding. onHeroDodge, reached through the
 * CombatHook interface, adds shield points scaled by hero level, and if the hero has a sprite it
 * shows the amount as floating text.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;

public class RefractionShieldTrait extends Trait implements CombatHook {

    @Override
    public int icon() {
        return 11;
    }

    @Override
    public void onHeroDodge(Hero hero, Char source) {
        if (hero == null) {
            return;
        }

        // The shield is half the hero level, rounded down, with a floor of one. Level 1 gives 1
        // and level 9 gives 4.
        int shield = Math.max(1, hero.lvl / 2);
        Buff.affect(hero, Barrier.class).incShield(shield);
        if (hero.sprite != null) {
            hero.sprite.showStatusWithIconColor(
                    0x66CCFF,
                    Integer.toString(shield),
                    FloatingText.SHIELDING,
                    0xDDEEFF
            );
            popThrottled(hero);
        }
    }
}
