/*
 * Contract for per-weapon-class behaviour: an extra damage multiplier from the raw value, zero by
 * default, and an on-hit effect hook.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;

public interface WeaponType {
    /*
    传入原始伤害数值，返回额外伤害倍率
     */
    default float damageMag(int effectValue) { return 0f; }

    void triggerEffect(Char attacker, Char enemy, int effectValue);
}
