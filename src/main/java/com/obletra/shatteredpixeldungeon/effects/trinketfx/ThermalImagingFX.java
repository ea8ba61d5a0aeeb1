/*
 * Shows a marker under a character that the hero cannot see, and keeps one marker per owner,
 * target and level in the static ACTIVE list. Callers on the game side capture the target's id,
 * cell and level, then hand the work to the render thread. There markOrSustain either moves an
 * existing marker to the new cell or creates and starts a new one. Each frame, onTime checks
 * stillValid and follows the target, or starts the raster's dismiss. Entries leave the list when
 * the effect finishes, or through pruneOrphaned.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SimpleThermalImaging;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;

import java.util.ArrayList;

/**
 * 熱顯像：位於目標身下；視野可見時消失。
 */
public class ThermalImagingFX extends RasterFX {

    /**
     * Markers created by markOrSustain, searched from the end. An entry can linger after its
     * effect is detached, so lookups also check parent and alive.
     */
    private static final ArrayList<ThermalImagingFX> ACTIVE = new ArrayList<>();

    private final SimpleThermalImaging owner;
    private final Char target;
    private final Level level;
    private final int targetId;
    private int lastCell;

    private ThermalImagingFX(SimpleThermalImaging owner, Char target, Level level) {
        super(new ThermalImagingRaster());
        this.owner = owner;
        this.target = target;
        this.level = level;
        this.targetId = target.id();
        this.lastCell = target.pos;
        int w = level.width();
        ThermalImagingRaster r = (ThermalImagingRaster) raster;
        // A cell maps to the centre of its 16 px tile. With width 32, cell 70 gives x = 6·16 + 8 =
        // 104 and y = 2·16 + 8 = 40.
        r.reset(lastCell % w * 16 + 8,
                lastCell / w * 16 + 8);
    }

    public static void syncTargetToCell(SimpleThermalImaging owner, int targetId, Level level, int cell) {
        ThermalImagingFX fx = findActive(owner, targetId, level);
        if (fx != null) fx.syncToCell(cell);
    }

    /** 讓此擁有者的所有熱顯像開始收束。 */
    public static void dismissOwnedFx(SimpleThermalImaging owner) {
        // This only starts the fade-out; the entry stays listed until onFinish removes it.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            ThermalImagingFX fx = ACTIVE.get(i);
            if (fx.owner == owner) {
                ((ThermalImagingRaster) fx.raster).dismiss(fx.time);
            }
        }
    }

    /** 在渲染執行緒上收束此擁有者的熱顯像。 */
    public static void dismissAll(SimpleThermalImaging imaging) {
        if (imaging == null) return;
        Game.runOnRenderThread(() -> dismissOwnedFx(imaging));
    }

    private static ThermalImagingFX findActive(SimpleThermalImaging owner, int targetId, Level level) {
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            ThermalImagingFX fx = ACTIVE.get(i);
            if (fx.owner == owner && fx.targetId == targetId && fx.level == level
                    && fx.parent != null && fx.alive) {
                return fx;
            }
        }
        return null;
    }

    public static void markOrSustain(SimpleThermalImaging owner, Char target, boolean newHit) {
        if (owner == null || target == null || Dungeon.level == null) return;
        final int targetId = target.id();
        final int pos = target.pos;
        final Level level = Dungeon.level;
        // The id, cell and level are captured now. The lambda does nothing if the level has
        // changed or no scene exists when it runs.
        Game.runOnRenderThread(() -> {
            if (Dungeon.level != level || GameScene.scene == null) return;
            pruneOrphaned();
            ThermalImagingFX existing = findActive(owner, targetId, level);
            if (existing != null) {
                existing.syncToCell(pos);
                // A new hit pulses a marker only while it is not fading out. The marker still
                // follows its target either way.
                if (newHit && !((ThermalImagingRaster) existing.raster).isDismissing()) {
                    ((ThermalImagingRaster) existing.raster).triggerPulse(existing.time);
                }
                return;
            }
            ThermalImagingFX fx = new ThermalImagingFX(owner, target, level);
            ACTIVE.add(fx);
            fx.start();
        });
    }

    private static void pruneOrphaned() {
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            ThermalImagingFX fx = ACTIVE.get(i);
            if (fx.parent == null || !fx.alive) ACTIVE.remove(i);
        }
    }

    /**
     * A marker stays valid only while the owner is equipped by the hero and the target is alive on
     * an in-range cell. That cell must be outside the hero's field of view and at most 6 cells
     * from the hero. A visible target ends the marker.
     */
    private boolean stillValid() {
            if (Dungeon.level != level || Dungeon.hero == null) return false;
            if (owner == null || !owner.isEquipped(Dungeon.hero)) return false;
        Char ch = target;
        if (ch == null || !ch.isAlive()) return false;
        int cell = ch.pos;
        if (cell < 0 || cell >= level.length()) return false;
        if (level.heroFOV[cell]) return false;
        return level.distance(Dungeon.hero.pos, cell) <= 6;
    }

    public static void syncMovedTarget(SimpleThermalImaging owner, Char target) {
        if (owner == null || target == null || Dungeon.level == null) return;
        final int targetId = target.id();
        final int pos = target.pos;
        final Level level = Dungeon.level;
        Game.runOnRenderThread(() -> syncTargetToCell(owner, targetId, level, pos));
    }

    private void syncToCell(int cell) {
        // Repeated or out-of-range cells are ignored, so a glide restarts only on a real move.
        if (cell == lastCell || level == null || cell < 0 || cell >= level.length()) return;
        lastCell = cell;
        int w = level.width();
        ((ThermalImagingRaster) raster).glideTo(time,
                cell % w * 16 + 8,
                cell / w * 16 + 8);
    }

    @Override
    public void addVisualToScene() {
        GameScene.addOverFogVisual(this);
    }

    @Override
    public void onFinish() {
        ACTIVE.remove(this);
    }

    @Override
    public void onTime(float delta) {
        // After a level change the marker is removed at once, with no fade.
        if (Dungeon.level != level) {
            killAndErase();
            return;
        }
        ThermalImagingRaster r = (ThermalImagingRaster) raster;
        if (stillValid()) {
            int cell = target.pos;
            if (cell != lastCell) syncToCell(cell);
        } else if (!r.isDismissing()) {
            r.dismiss(delta);
        }
        // Once time passes 57.87 outside a fade, time is wound back by 57.6. The raster's stored
        // timestamps shift by the same amount, so glides and pulses keep their relative timing.
        if (!r.isDismissing() && time > 57.87f) {
            time -= 57.6f;
            r.shiftTimestamps(57.6f);
        }
    }
}
