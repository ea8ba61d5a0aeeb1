/*
 * The standard bullet type: Bullet with its own sprite, pierce damage, and the same trail colour
 * as the base class. Its proc override only delegates to Bullet.proc.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class BasicBullet extends Bullet {
    {
        image = Firearms.BASIC_BULLET;
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color(){return 0xFFE6C280;}

    /**
     * Nothing is added here: the bullet's proc and the equipped firearm's enchantment both run in
     * Bullet.proc.
     */
    @Override
    public int proc(Char attacker, Char defender, int damage) {
        return super.proc(attacker, defender, damage);
    }
}
