/*
 * While equipped and charging, it caps the hero's view distance at 4 and fills a charge each
 * trinket turn from the level's view distance. At full charge it grants MagicalSight for 10 turns
 * and stops charging. Once that buff is gone, charge resets to 0 and charging resumes. Fog is
 * refreshed on both switches, and status shows READY or a percent.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSight;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.RightMonocleFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class RightMonocle extends StaticTrinket implements MovementHook {

    /**
     * Runs from 0 to 1 while charging is true, and stays at 1 until the buff expires.
     */
    public float charge = 0;
    public boolean charging = true;

    {
        image = 9;
    }


    @Override
    public void activate(Char ch) {
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public int modifyViewDistance(Hero hero, int baseDistance) {
        // Example: a base of 8 drops to 4, while a base of 2 stays 2.
        if (isEquipped(hero) && charging) {
            baseDistance = Math.min(baseDistance, 4);
        }
        return baseDistance;
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        if (!isEquipped(hero)) return;

        if (charging) {
            int visionRange;

            // 检查是否有照明buff影响视野
            if (hero.buff(Light.class) == null) {


                visionRange = Dungeon.level.viewDistance;
            } else {

                // With Light, the range counts as at least 6, so charging never stalls.
                visionRange = Math.max(6, Dungeon.level.viewDistance);
            }

            int depth = visionRange - 5;
            // Each turn adds (range - 5) / 250. Example: range 8 adds 0.012 and reaches 1 in about
            // 84 turns. With Light at range 6 it takes 250 turns, and at 5 or below without Light
            // nothing accrues.
            charge += Math.max(0, depth) / 250f;

            if (charge >= 1f) {
                charge = 1f;
                charging = false;
                Buff.affect(hero, MagicalSight.class, 10.0f);
                GLog.p(Messages.get(this, "charged"));
                // Observing and redrawing fog makes the new sight show at once.
                Dungeon.observe();
                GameScene.updateFog();
                RightMonocleFX.show(hero);
            }
            Item.updateQuickslot();
        } else {
            // 充电已完成，check if buff expired
            if (hero.buff(MagicalSight.class) == null) {
                // Buff expired, reset to charging state
                charging = true;
                charge = 0;
                Item.updateQuickslot();
                // Force fog update
                Dungeon.observe();
                GameScene.updateFog();
            }
        }
    }

    @Override
    public String status() {
        if (!charging) return "READY";
        // Example: a charge of 0.456 is passed as 46 together with "%".
        return Interpolation.append(Math.round(charge * 100f), "%");
    }

    /**
     * Bundle keys for the two fields that must survive a save, so charging progress and the ready
     * state are restored.
     */
    private static final String CHARGE = "charge";
    private static final String CHARGING = "charging";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(CHARGE, charge);
        bundle.put(CHARGING, charging);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        charge = bundle.getFloat(CHARGE);
        charging = bundle.getBoolean(CHARGING);
    }
}
