/*
 * While it is equipped, each missile-weapon hit on an enemy that is still alive attaches a
 * Parasite buff to that enemy and plays the matching effect. Null or dead targets are skipped.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Parasite;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.SeedlingArrowFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class SeedlingArrow extends StaticTrinket implements CombatHook {

    {
        image = 10;
    }

    @Override
    public void activate(Char ch) {
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void onMissileHit(Hero hero, MissileWeapon missile, Char enemy) {
        if (!isEquipped(hero)) return;
        if (enemy != null && enemy.isAlive()) {
            // No duration is passed here, so how long Parasite lasts is left to that buff.
            Buff.affect(enemy, Parasite.class);
            SeedlingArrowFX.show(enemy);
        }
    }
}
