/*
 * Warns the hero when a hidden cell of one particular terrain value lies in a square around them.
 * The square's half-width grows with the trinket's buffed level. onHeroAct scans the square and
 * raises the alert, while onTrinketTurn counts down the shared alertCooldown between alerts. The
 * cooldown is saved and restored with the item, so a reload does not reset the wait.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.PlushMouseFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Point;

public class PlushMouseHairpin extends StaticTrinket implements WorldAndDropHook {

    /**
     * Turns left before another alert may fire; it is set to 15 on each alert and lowered by one
     * per trinket turn, never going below 0.
     */
    private int alertCooldown = 0;

    public PlushMouseHairpin() {
        image = 13;
    }

    /**
     * Maps level to scan radius: zero or less gives 1, level 1 gives 2, and anything higher is
     * capped at 3, so level 4 still scans 3 cells out.
     */
    private static int senseRange(int lvl) {
        if (lvl <= 0) return 1;
        if (lvl == 1) return 2;
        return 3;
    }

    @Override
    public String desc() {
        int lvl = buffedLvl();
        return Messages.get(this, "desc", senseRange(lvl));
    }

    @Override
    public void activate(Char ch) {

    }

    @Override
    public void onHeroAct(Hero hero) {
        if (!isEquipped(hero) || Dungeon.level == null) return;

        // Working in x/y lets the scan walk a square; a range of 2 covers up to a 5x5 block, or 25
        // cells.
        Point heroPos = Dungeon.level.cellToPoint(hero.pos);
        int range = senseRange(buffedLvl());

        // look for a hidden tile of terrain type 16 within range
        boolean nearSecret = false;
        // Both bounds are clamped to the map, so no cell past an edge is ever read; a hero at
        // (0,0) with range 2 scans only a 3x3 block.
        for (int y = Math.max(0, heroPos.y - range); y <= Math.min(Dungeon.level.height() - 1, heroPos.y + range); y++) {
            for (int x = Math.max(0, heroPos.x - range); x <= Math.min(Dungeon.level.width() - 1, heroPos.x + range); x++) {
                int cell = BufferUtils2.cellAt(Dungeon.level, y, x);
                if (Dungeon.level.secret[cell] && Dungeon.level.map[cell] == 16) {
                    nearSecret = true;
                    break;
                }
            }
            // The inner break leaves only the x loop, so this check is needed to stop scanning
            // further rows once a match is found.
            if (nearSecret) break;
        }

        // Detection still runs on every act during the cooldown, but only the alert is held back,
        // so a secret found meanwhile is announced once the count reaches 0.
        if (nearSecret && alertCooldown <= 0) {
            alertCooldown = 15;
            PlushMouseFX.show(hero);
            GLog.i(Messages.get(this, "alert"));
        }
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        if (alertCooldown > 0) {
            alertCooldown--;
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("alert_cooldown", alertCooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        alertCooldown = bundle.getInt("alert_cooldown");
    }

}
