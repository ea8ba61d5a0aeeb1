/*
 * Umbrella weapon behaviour with no effect: it adds no damage multiplier and does nothing on hit.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;

public class UmbrellaType implements WeaponType{
    @Override
    public float damageMag(int effectValue) {
        return 0;
    }

    @Override
    public void triggerEffect(Char attacker, Char enemy, int effectValue) {

    }
}
