/*
 * Weapon type with no on-hit effect and no extra damage: triggerEffect does nothing and damageMag
 * returns 0.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;

public class ChargeType implements WeaponType {
    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
    }

    @Override
    public float damageMag(int damage) {
        return 0f;
    }
}
