/*
 * On-hit weapon type that, with a 25% chance per hit, pushes the defender away from the attacker
 * and plays a crossbow effect when it is visible.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.watabou.utils.Random;

public class CrossbowType implements WeaponType{
    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        // Both characters are needed to build the push line.
        if(attacker == null || defender == null) return;
        if(Random.Float() < 0.25f) {
            //run animetion
            if (WeaponTypeFx.visible(attacker, defender)) {
                new PassiveFx(attacker, defender, PassiveFx.Mode.CROSSBOW).start();
            }
            int pushSize = 7;
            Ballistica trajectory = new Ballistica(attacker.pos, defender.pos, 1);
            // The first line runs from attacker to defender; the second starts at its collision
            // cell and heads toward BufferUtils2.at(trajectory.path, 1), with range 7, so the push
            // follows the direction of the attack.
            Ballistica trajectory2 = new Ballistica(trajectory.collisionPos, BufferUtils2.at(trajectory.path,1),pushSize);
            WandOfBlastWave.throwChar(defender, trajectory2, 1, false, true, attacker, null, 0.26f, 0.06f);
        }
    }

    @Override
    public float damageMag(int damage) {
        return 0f;
    }
}
