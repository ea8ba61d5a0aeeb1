package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;

public interface WeaponType {
    /*
    传入原始伤害数值，返回额外伤害倍率
     */
    float damageMag(int effectValue);

    /**
     * Some implementations store state here that their damageMag reads later.
     */
    void triggerEffect(Char attacker, Char enemy, int effectValue);
}
