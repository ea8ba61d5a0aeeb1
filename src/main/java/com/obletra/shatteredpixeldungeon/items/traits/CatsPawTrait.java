/*
 * Delays traps for the hero. When a trap fires while the trait is active, the trap is revealed,
 * the hero is interrupted, and a one-shot actor triggers it a turn later.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.watabou.noosa.audio.Sample;

public class CatsPawTrait extends Trait implements FieldHook {
    @Override
    public int icon() {
        return 5;
    }

    @Override
    public boolean onTrapTrigger(Hero hero, Trap trap, int pos) {
        if (!isActive() || hero == null || trap == null || Dungeon.level == null) return false;
        Sample.INSTANCE.play("sounds/trap.mp3");
        pop(hero);
        Dungeon.level.discover(pos);
        hero.interrupt();
        // The trap fires one turn later instead of immediately.
        Actor.addDelayed(new Actor() {
            @Override
            public boolean act() {
                // The trap only fires if it is still active, since it may have been disarmed or
                // set off during that turn. The actor then removes itself so that it acts only
                // once.
                if (trap.active) trap.trigger();
                Actor.remove(this);
                return true;
            }
        }, 1f);
        return true;
    }
}
