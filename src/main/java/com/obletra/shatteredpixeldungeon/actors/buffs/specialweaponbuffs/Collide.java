/*
 * Holds the cooldown for a special weapon action that dashes toward a chosen target and strikes
 * it. Each turn act counts the cooldown down by one and refreshes the weapon buff display.
 * doAction either warns with the turns left or opens cell selection through a CollideListener.
 * That listener writes a new cooldown back here after a strike, and the value is saved to and
 * loaded from the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

public class Collide extends SpecialWeaponBuffs {
    /**
     * Counted in turns, and read as active only while above zero; the warning and the overlay
     * round it up.
     */
    public float cooldown = 0;

    public Collide() {
        iconNum = 1;
    }

    @Override
    public boolean act() {
        if (cooldown > 0) {
            cooldown--;
            updateWeaponBuffUI();
        }
        return super.act();
    }

    @Override
    public String actionName() {
        return Messages.get(this, "action_name");
    }

    @Override
    public void doAction() {
        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", (int) Math.ceil(cooldown)));
        } else {
            GameScene.selectCell(collide);
        }
    }

    @Override
    public String getOverlayText() {
        return cooldown > 0 ? String.valueOf((int) Math.ceil(cooldown)) : "";
    }

    /**
     * Each buff has its own listener, which holds this buff so forwardStrike can set its cooldown.
     */
    private final CellSelector.Listener collide = new CollideListener(this);

    private static final String COOLDOWN = "cooldown";

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getFloat(COOLDOWN);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(COOLDOWN, cooldown);
    }

    // 冷却时间：STR 越高需要的回合越少（范围 3~25）
    public int getCooldownTurns() {
        // Returns 5 when there is no hero; otherwise 25 minus STR, floored at 3, e.g. STR 10 gives
        // 15 turns and STR 22 or more gives 3.
        if (Dungeon.hero == null) return 5;
        int str = Dungeon.hero.STR();
        return Math.max(3, 25 - str);
    }
}
