/*
 * A sight for pistols, rifles and snipers that narrows the minimum and current spread once the
 * hero builds Aiming stacks while it holds the second module slot. It replaces OpticalSight's
 * spread overrides, which would otherwise return their input unchanged for this subclass.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class MediumSight extends OpticalSight implements FirearmHook {

    {
        image = Firearms.MEDIUM_SIGHT;
    }

    @Override
    public boolean isCompatibleWith(Firearm.FirearmType type) {
        return type == Firearm.FirearmType.PISTOL ||
               type == Firearm.FirearmType.RIFLE ||
               type == Firearm.FirearmType.SNIPER;
    }

    @Override
    public float modifyFirearmMinSpreadAngle(Hero owner, Firearm firearm, float original) {
        if (firearm.modules.get( 1 ) == this) {
            Aiming aiming = owner.buff(Aiming.class);
            if (aiming != null && aiming.stacks >= 2) {
                // This uses the firearm's own minSpreadAngle field rather than the incoming value,
                // so a base of 10 gives 8 at two or more stacks.
                return firearm.minSpreadAngle * 0.8f;
            }
        }
        return original;
    }

    @Override
    public float modifyFirearmSpreadAngle(Hero owner, Firearm firearm, float original) {
        if (firearm.modules.get( 1 ) == this) {
            Aiming aiming = owner.buff(Aiming.class);
            if (aiming != null) {
                float ret = original;
                // The reduction stops growing after two stacks. An incoming 30 gives 28 at one
                // stack and (30 - 6) * 0.8 = 19.2 at two or more stacks.
                float reduction = Math.min(2, aiming.stacks) * 2.0f;
                ret -= aiming.stacks >= 2 ? reduction + 2 : reduction;
                if (aiming.stacks >= 2) {
                    ret *= 0.8f;
                }
                return ret;
            }
        }
        return original;
    }
}
