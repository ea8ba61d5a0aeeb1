/*
 * A material that, when thrown, runs the parent's throw and then roots any character on the target
 * cell for 3, logging an entangle message with that character's name.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class Cobweb extends MaterialItem{
    {
        image = 4;
    }
    @Override
    public void onThrow(int cell){
        super.onThrow(cell);
        // Only a character standing on the cell is affected; an empty cell gets nothing beyond the
        // parent throw.
        Char ch = Actor.findChar(cell);
        if(ch != null){
            Buff.prolong(ch, Roots.class, 3);
            GLog.i(Messages.get(this, "entangle", ch.name()));
        }
    }
}
