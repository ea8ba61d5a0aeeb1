/*
 * A sight that fits every firearm type and lowers the recoil angle by 10% while it sits in the
 * second module slot and the hero has at most one Aiming stack. It inherits OpticalSight's spread
 * and damage-reduction overrides, but those return their input untouched for any subclass.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes;

import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class AuxiliarySight extends OpticalSight implements FirearmHook {

    {
        image = Firearms.AUXILIARY_SIGHT;
    }

    /**
     * This replaces OpticalSight's sniper-only rule.
     */
    @Override
    public boolean isCompatibleWith(Firearm.FirearmType type) {
        return true;
    }

    @Override
    public float modifyFirearmRecoilAngle(Hero owner, Firearm firearm, float original) {
        if (firearm.modules.get( 1 ) == this) {
            Aiming aiming = owner.buff(Aiming.class);
            // For example, a recoil of 20 becomes 18 with no Aiming buff or with one stack; two or
            // more stacks leave it at 20.
            if (aiming == null || aiming.stacks <= 1)
                original *= 0.9f;
        }
        return original;
    }
}
