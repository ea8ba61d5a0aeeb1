/*
 * A timed positive buff that doubles healing for the character it is attached to. The stat system
 * calls contributeStats, which adds a 2x multiplier labelled "Happy" only for the
 * HEALING_MULTIPLIER stat, and only when the owner being queried is this buff's own target. The
 * name and description come from the message bundle, and the description shows the remaining
 * turns.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

public class HappyBuff extends FlavourBuff implements StatProvider {
    {
        type = Buff.buffType.POSITIVE;
        announced = true;
    }

    @Override
    public void contributeStats(Char owner, StatType type, StatAccumulator accumulator) {
        // Returning early for any other stat type or any other owner keeps the doubling limited to
        // the healing of the buffed character.
        if (type != StatType.HEALING_MULTIPLIER || owner != target) {
            return;
        }
        accumulator.addMultiplier(this, "Happy", 2f);
    }

    @Override
    public final int hookPriority() {
        // The priority is looked up from the shared hook defaults using this instance, so this
        // buff has no fixed order of its own among hook listeners.
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public int icon() {
        return 44;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 62);
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc",
                dispTurns());
    }
}
