/*
 * A timed, unannounced positive buff that gives its holder resistance to Chill, Frost and
 * Freezing. The instance initializer adds them to the resistances set, so every new instance
 * carries all three. Over the last three turns the icon fades out and counts down.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Frost;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

public class IceResistBuff extends FlavourBuff {
    {
        type = Buff.buffType.POSITIVE;
        announced = false;
        resistances.add(Chill.class);
        resistances.add(Frost.class);
        resistances.add(Freezing.class);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc",
                dispTurns());
    }

    @Override
    public int icon() {
        return 15;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 31);
    }

    @Override
    public float iconFadePercent() {
        // Remaining time maps to a fade between 0 and 1 only in the final three turns. For
        // example, 1.5 turns left gives (3 - 1.5) / 3 = 0.5, and 5 turns left gives a negative
        // value that the max lifts to 0.
        return Math.max(0, (3 - visualcooldown()) / 3);
    }

    @Override
    public String iconTextDisplay() {
        // Ceil shows 0.2 turns as 1, and the max keeps the label from reading 0 as the cooldown
        // reaches zero.
        return Integer.toString(Math.max(1, (int)Math.ceil(visualcooldown())));
    }

}
