/*
 * Keeps a timed tower effect at centerCell and mirrors it into the GameHooks tower registry. act
 * counts duration down by one per tick and reports each new value. detach removes the registry
 * entry, and reregister adds it back with its size. Registry calls happen only while onPlacedLevel
 * holds, so a tower tied to another depth or branch leaves the current registry alone. All five
 * fields are saved; size, depth and branch fall back to defaults when missing.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.utils.Bundle;

public class EiffelTowerBuff extends Buff {

    /** 魔塔的中心格子位置 */
    public int centerCell;

    /** 剩余持续时间（达到 0 效果消散） */
    public int duration = 10;

    /** 魔塔影响范围（以格子为单位）*/
    public int size = 5;

    /** 魔塔所在游戏深度 */
    public int depth = -1;

    /** 魔塔所在游戏分支 */
    public int branch = 0;

    /**
     * With the default duration of 10, the first act leaves 9 and the tenth leaves 0 and detaches,
     * so the effect lasts ten acts.
     */
    @Override
    public boolean act() {
        duration--;
        if (onPlacedLevel()) {
            GameHooks.updateEiffelTowerDuration(centerCell, duration);
        }
        if (duration <= 0) {
            detach();
        } else {
            spend(TICK);
        }
        return true;
    }

    @Override
    public boolean attachTo(Char target) {
        if (super.attachTo(target)) {
            // A fresh attach delays the first act by one tick, while restoring buffs spends no
            // time here.
            if (!Char.RESTORING_BUFFS) {
                spend(TICK);
            }
            return true;
        }
        return false;
    }

    @Override
    public void detach() {
        super.detach();
        if (onPlacedLevel()) {
            GameHooks.removeEiffelTower(centerCell);
        }
    }

    /** 返回该魔塔是否属于当前关卡上下文。 */
    public boolean onPlacedLevel() {
        // A depth of -1, the default, means no level binding, so such a tower counts as placed on
        // every level.
        return depth == -1 || (depth == Dungeon.depth && branch == Dungeon.branch);
    }

    /** 重新注册全局魔塔位置。 */
    public void reregister() {
        if (duration > 0 && onPlacedLevel()) {
            GameHooks.addEiffelTower(centerCell, duration, size);
        }
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        centerCell = bundle.getInt("centerCell");
        duration   = bundle.getInt("duration");
        // centerCell and duration are read with no fallback, while a missing size, depth or branch
        // falls back to 5, -1 or 0.
        size       = bundle.contains("size") ? bundle.getInt("size") : 5;
        depth      = bundle.contains("depth") ? bundle.getInt("depth") : -1;
        branch     = bundle.contains("branch") ? bundle.getInt("branch") : 0;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("centerCell", centerCell);
        bundle.put("duration",   duration);
        bundle.put("size",       size);
        bundle.put("depth",      depth);
        bundle.put("branch",     branch);
    }
}
