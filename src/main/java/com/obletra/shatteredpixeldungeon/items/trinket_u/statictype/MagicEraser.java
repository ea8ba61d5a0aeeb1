/*
 * Each trinket turn, an equipped eraser has a 10% chance to remove one randomly chosen negative
 * buff from the hero, then shows an effect and logs the removed buff's name. Ally, lost-inventory
 * and temperature buffs are never candidates, even when their type is negative.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.AllyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.MagicEraserFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class MagicEraser extends StaticTrinket {

    public MagicEraser() {
        image = 1;
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void activate(Char ch) {

    }

    @Override
    public void onTrinketTurn(Hero hero) {
        if (!isEquipped(hero)) return;

        if (Random.Float() < 0.1f) {
            // Candidates are gathered first so that one can be picked evenly from the whole set;
            // with three eligible buffs, each has a one-in-three chance.
            ArrayList<Buff> badBuffs = new ArrayList<>();
            for (Buff b : hero.buffs()) {
                if (b.type == Buff.buffType.NEGATIVE && !(b instanceof AllyBuff)
                        && !(b instanceof LostInventory) && !(b instanceof Temperature)) {
                    badBuffs.add(b);
                }
            }
            // If nothing qualifies, that turn's roll is simply spent, and the 10% chance comes
            // again only on the next trinket turn.
            if (!badBuffs.isEmpty()) {
                Buff erasedBuff = Random.element(badBuffs);
                erasedBuff.detach();
                MagicEraserFX.show(hero);
                // The name is read after detach from the same object, so the log still names the
                // buff that was erased.
                GLog.i(Messages.get(this, "cleared", erasedBuff.name()));
            }
        }
    }

}
