/*
 * Weapon type with an empty on-hit hook; damageMag is not overridden here.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;

public class PanProjectileType implements WeaponType{


    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
    }
}
