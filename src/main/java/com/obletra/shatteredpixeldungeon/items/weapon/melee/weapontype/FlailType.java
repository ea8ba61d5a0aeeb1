/*
 * When a hero hits a defender, ensures the hero has a SpinCrush buff and, if that buff holds
 * spins, passes this hit's damage to its crush attack; other attackers are ignored.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpinCrush;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public class FlailType implements WeaponType {

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if(attacker instanceof Hero && defender != null) {
            SpinCrush spinCombo = attacker.buff(SpinCrush.class);
            if (spinCombo == null) {
                spinCombo = Buff.affect(attacker, SpinCrush.class);
            }
            // A newly created buff still needs spins above zero before any crush attack.
            if (spinCombo != null && spinCombo.spins > 0) {
                spinCombo.applySpinCrushAttack(defender, damage);
            }
        }
    }
}
