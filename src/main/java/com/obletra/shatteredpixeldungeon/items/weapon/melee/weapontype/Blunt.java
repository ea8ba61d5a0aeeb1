package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;

/**
 * A heavy hit stuns the defender for one turn, then blocks further stuns from this type for five
 * turns.
 */
public class Blunt implements WeaponType {
    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (defender == null || !defender.isAlive()) return;

        // If the target is already suffering from the debuff cooldown, don't re-trigger.
        if (defender.buff(StunCooldown.class) != null) return;

        // Use the attacking weapon's max damage when the attacker is a Hero; otherwise fall back to 20.
        int weaponTier = 20;
        if (attacker instanceof Hero) {
            Hero hero = (Hero) attacker;
            KindOfWeapon wep = hero.belongings.attackingWeapon();
            if (wep != null) {
                weaponTier = wep.max();
            }
        }

        // 60% threshold: the hit must deal at least 60% of the weapon's max damage
        if (damage >= weaponTier * 0.6f) {
            // 100% Chance (stunned)
            Buff.affect(defender, Paralysis.class, 1f);
            // stunCooldown for 5 turns
            Buff.affect(defender, StunCooldown.class, 5f);

            if (WeaponTypeFx.visible(attacker, defender)) {
                new PassiveFx(attacker, defender, PassiveFx.Mode.BLUNT).start();
            }
        }
    }

    @Override
    public float damageMag(int damage) {
        // This type adds no damage bonus.
        return 0f;
    }

    // this cd buff is to prevent stunlock
    public static class StunCooldown extends FlavourBuff {
        {
            type = buffType.NEUTRAL;
        }
    }
}
