/*
 * Rapier weapon behaviour that adds no damage multiplier. Instead, each hit by a hero builds up
 * the AimHeart buff the hero already carries.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.AimHeart;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class RapierType implements WeaponType{
    @Override
    public float damageMag(int effectValue) {
        return 0;
    }

    @Override
    public void triggerEffect(Char attacker, Char enemy, int effectValue) {
        if(attacker instanceof Hero){
            AimHeart aim = attacker.buff(AimHeart.class);
            // Stacks cap at five: a hit at 4 raises them to 5, and later hits change nothing and
            // skip the UI refresh. A hero without the buff gets nothing, since the buff is never
            // created here.
            if(aim!=null && aim.stacks<5){
                aim.stacks++;
                SpecialWeaponBuffs.updateWeaponBuffUI();
            }
        }
    }
}
