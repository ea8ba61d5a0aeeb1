/*
 * Keeps one entry per board cell that holds an elastic mushroom plant and draws a sprite for each
 * entry every frame. The constructor seeds entries from the current level's plants with age 99,
 * which is past every grow step, so they show the settled frame. planted queues a restart on the
 * render thread; the restart either rewinds the cell's entry to age 0 or adds a new one, and the
 * grow frames then play. update ages the entries and drops any cell that has had no mushroom plant
 * for more than 0.25 s, while handOff drops a cell at once. The static instance links these static
 * entry points to the live layer.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.ElasticMushroom;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.Visual;

import java.util.ArrayList;

/**
 * Draws the sprite of every elastic mushroom plant on the level in one layer.
 */
public class ElasticMushroomLayer extends Visual {

    /**
     * Set by the constructor and cleared in destroy only if it still points at this layer, so an
     * older layer being destroyed cannot unset a newer one.
     */
    private static ElasticMushroomLayer instance;

    private static final float[] GROW_T = { 0.06f, 0.14f, 0.22f };
    private static final int[] GROW_F = { 2, 3, 4 };

    private final ArrayList<Entry> cells = new ArrayList<>();
    private final Image img;

    public ElasticMushroomLayer() {
        super(0, 0, 0, 0);
        img = new Image("fpd/png/elastic_mushroom.png");
        instance = this;
        Level level = Dungeon.level;
        if (level != null) {
            for (Plant p : level.plants.valueList()) {
                if (p instanceof ElasticMushroom.ElasticMushroomPlant) {
                    cells.add(new Entry(p.pos, 99f));
                }
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Another layer may have been built since, so only clear the shared reference if it is
        // still this one.
        if (instance == this) {
            instance = null;
        }
        cells.clear();
    }

    @Override
    public Camera camera() {
        // Draws through the main camera when there is one, so sprites line up with the level
        // tiles.
        final Camera main = Camera.main;
        return main != null ? main : super.camera();
    }

    public static void planted(int cell) {
        final int at = cell;
        Game.runOnRenderThread(() -> restartCell(at));
    }

    public static void handOff(int cell) {
        ElasticMushroomLayer l = instance;
        if (l == null) {
            return;
        }
        // Walks backwards so each removal leaves the unvisited indices unchanged, and every entry
        // for the cell is removed, not just the first.
        for (int i = l.cells.size() - 1; i >= 0; i--) {
            if (l.cells.get(i).cell == cell) {
                l.cells.remove(i);
            }
        }
    }

    /** The render-thread part of planted. */
    public static void resetCell(int cell) {
        restartCell(cell);
    }

    private static void restartCell(int cell) {
        ElasticMushroomLayer l = instance;
        // Does nothing until the layer is attached to a parent, so a cell planted before then gets
        // no entry.
        if (l == null || l.parent == null) {
            return;
        }
        for (Entry e : l.cells) {
            if (e.cell == cell) {
                e.age = 0f;
                e.missing = 0f;
                return;
            }
        }
        l.cells.add(new Entry(cell, 0f));
    }

    /**
     * Maps an entry's age to a film frame: under 0.06 gives 2, under 0.14 gives 3, under 0.22
     * gives 4, and anything later gives the settled frame 0. For example, age 0.1 gives 3 and the
     * seeded age 99 gives 0.
     */
    public static int frameAt(float age) {
        for (int i = 0; i < GROW_T.length; i++) {
            if (age < GROW_T[i]) {
                return GROW_F[i];
            }
        }
        return 0;
    }

    @Override
    public void update() {
        super.update();
        if (Dungeon.level == null) {
            return;
        }
        final float dt = Game.elapsed;
        for (int i = cells.size() - 1; i >= 0; i--) {
            Entry e = cells.get(i);
            e.age += dt;
            // While the plant is present the absence timer is zeroed. A gap of up to 0.25 s
            // therefore keeps the entry, and a longer gap removes it.
            Plant p = Dungeon.level.plants.get(e.cell);
            if (p instanceof ElasticMushroom.ElasticMushroomPlant) {
                e.missing = 0f;
                continue;
            }
            e.missing += dt;
            if (e.missing > 0.25f) {
                cells.remove(i);
            }
        }
    }

    @Override
    public void draw() {
        if (!visible || cells.isEmpty() || Dungeon.level == null) {
            return;
        }
        final int width = Dungeon.level.width();
        img.camera = camera();
        for (Entry e : cells) {
            img.frame(ElasticMushroomFX.film().get(frameAt(e.age)));
            // Cells are stored row-major, and each tile is 16 px. With width 32, cell 70 is column
            // 6, row 2, which places the image at (94, 29) after the -2/-3 offset.
            img.x = e.cell % width * 16 - 2;
            img.y = e.cell / width * 16 - 3;
            img.draw();
        }
    }

    public static class Entry {
        int cell;
        float age;
        float missing;

        public Entry(int cell, float age) {
            this.cell = cell;
            this.age = age;
        }
    }
}
