/*
 * While equipped, a weapon hit the hero makes while standing in water and not flying has a 30%
 * chance to give the still-living target 3 turns of Vulnerable and to play a boat effect. The hook
 * never changes damage: every path returns the incoming value as is, and the melee flag is not
 * consulted.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.OrigamiBoatFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Random;

public class OrigamiBoat extends StaticTrinket implements CombatHook {

    {
        image = 5;
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void activate(Char ch) {

    }

    @Override
    public int onWeaponHit(Hero hero, Weapon weapon, Char enemy, int damage, boolean melee) {
        if (!isEquipped(hero)) return damage;

        Level currentLevel = Dungeon.level;
        // The water test uses the hero's own cell, not the enemy's, and the null check skips the
        // effect when no level is loaded.
        if (currentLevel != null && currentLevel.water[hero.pos] && !hero.flying) {
            // The isAlive check keeps a killing blow from attaching a debuff to a dead target.
            if (Random.Float() < 0.3f && enemy.isAlive()) {
                Buff.prolong(enemy, Vulnerable.class, 3);
                OrigamiBoatFX.show(hero.pos, enemy);
            }
        }
        return damage;
    }

}
