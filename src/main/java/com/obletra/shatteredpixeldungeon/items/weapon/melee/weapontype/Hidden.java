/*
 * Rewards surprise attacks on mobs: when a Mob defender is surprised by the attacker, a warning is
 * logged, the attacker's ThreeStageChop buff is readied, and the defender may be paralyzed for one
 * turn.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ThreeStageChop;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

public class Hidden implements WeaponType {
    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        // Defenders that are not Mobs never trigger this effect.
        if(defender instanceof Mob && ((Mob) defender).surprisedBy(attacker)){
            GLog.w(Messages.get(this, "ready", 10));
            ThreeStageChop tripleChop = Buff.affect(attacker, ThreeStageChop.class);
            if (tripleChop != null) {
                tripleChop.ready();
            }

            // 30% chance to paralyze the defender for 1 turn
            if (Random.Int(10) < 3f) {
                // Random.Int(10) < 3 holds for 0, 1 and 2 out of ten values, which gives the 30%
                // chance.
                Buff.affect(defender, Paralysis.class, 1f);
            }
        }
    }
}
