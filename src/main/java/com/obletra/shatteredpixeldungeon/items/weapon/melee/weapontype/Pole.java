/*
 * Reach-based weapon type: each hit rolls separately for a knockback and a 2-turn cripple, each at
 * 10% per tile of distance. onHit does the knockback, throwing the defender one tile along the
 * attacker-to-defender line.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.watabou.utils.Random;

public class Pole implements WeaponType {

    public void onHit(Char attacker, Char defender, int damage){
        if(attacker == null || defender == null) return;

        final int pushSize = 1;
        Ballistica trajectory = new Ballistica(attacker.pos, defender.pos, 1);
        // An empty path gives no direction to push along, so nothing happens.
        if(trajectory.path.isEmpty()) return;
        Ballistica trajectory2 = new Ballistica(trajectory.collisionPos, BufferUtils2.at(trajectory.path,1),7);
        WandOfBlastWave.throwChar(defender, trajectory2, pushSize, true, true, this, null, 0.26f, 0.06f);
    }

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if(attacker == null || defender == null) return;

        final int distanceModifier = attacker.distance(defender); //10% per distance

        // Distance 2 gives each roll success when Random.Float() <= 0.2; the rolls are
        // independent, so both effects can fire.
        final boolean launchBack = Random.Float() <= 0.1f * distanceModifier;
        final boolean cripple = Random.Float() <= 0.1f * distanceModifier;

        // Only one animation plays, and knockback takes priority when both rolls succeed.
        if (WeaponTypeFx.visible(attacker, defender)) {
            if(launchBack) new PassiveFx(attacker, defender, PassiveFx.Mode.POLE_KNOCK).start();
            else if(cripple) new PassiveFx(attacker, defender, PassiveFx.Mode.POLE_CRIPPLE).start();
        }

        if(launchBack) onHit(attacker,defender,damage);

        if(cripple) Buff.prolong(defender, Cripple.class, 2f);

    }
}
