/*
 * Per-cell turn counters for murky water that exist only on water tiles. set() raises a cell to a
 * requested count by seeding the difference, and at() and turnsAt() read counts from the level's
 * blob. Each evolve() lowers every count by one and zeroes cells that are no longer water.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

public class MurkyWater extends Blob {

    public static boolean at(int cell) {
        return turnsAt(cell) > 0;
    }

    /**
     * Never lowers a count: a cell at 5 asked for 3 is left alone, while one at 2 asked for 5 is
     * seeded with 3 more.
     */
    public static void set(int cell, int turns) {
        Level level = Dungeon.level;
        if (level == null || !level.water[cell]) {
            return;
        }

        MurkyWater water = (MurkyWater) level.blobs.get(MurkyWater.class);
        int current = water != null && water.cur != null ? water.cur[cell] : 0;
        if (current < turns) {
            GameScene.add(Blob.seed(cell, turns - current, MurkyWater.class));
        }
    }

    public static int turnsAt(int cell) {
        Level level = Dungeon.level;
        if (level == null) {
            return 0;
        }

        Blob blob = level.blobs.get(MurkyWater.class);
        // Returns 0 when there is no level or blob, the blob is empty, or the cell is out of
        // range.
        return blob == null || blob.volume <= 0 || blob.cur == null
                || cell < 0 || cell >= blob.cur.length
                ? 0
                : blob.cur[cell];
    }

    @Override
    public void evolve() {
        Level level = Dungeon.level;
        int width = level.width();

        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                int cell = y * width + x;
                off[cell] = cur[cell] > 0 && level.water[cell] ? cur[cell] - 1 : 0;
                volume += off[cell];
            }
        }
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
