/*
 * Whip weapon behaviour that rewards reach. triggerEffect records the attacker-to-enemy distance,
 * gives a hero Tighten at two or more cells, and applies Vertigo to an enemy at exactly two cells
 * that is not already affected. damageMag turns the last recorded distance into a multiplier.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.Tighten;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;

public class WhipType implements WeaponType{
    /**
     * Distance from the latest triggerEffect call; it is 0 until the first call, so damageMag
     * returns 0 before then.
     */
    private int dist;
    @Override
    public float damageMag(int effectValue) {
        if(dist<=0){
            return 0;
        }else {
            // dist 2 gives 0, 3 gives 0.5 and 4 gives 1.0, while an adjacent hit at dist 1 gives
            // -0.5.
            return (dist-2)*0.5f;
        }
    }

    @Override
    public void triggerEffect(Char attacker, Char enemy, int effectValue) {
        if (attacker == null || enemy == null) return;

        dist =  attacker.distance(enemy);

        if (dist >= 2) {
            if (attacker instanceof Hero) {
                Buff.affect(attacker, Tighten.class);
            }
        }

        if (dist == 2 && enemy.buff(Vertigo.class) == null) {
            // The null check above keeps an active Vertigo from being extended by further hits.
            Buff.prolong(enemy, Vertigo.class, 2f);
            if (WeaponTypeFx.visible(attacker, enemy)) {
                PassiveFx fxVertigo = new PassiveFx(attacker, enemy, PassiveFx.Mode.WHIP);
                fxVertigo.start();
            }
        }
    }
}
