/*
 * Builds and draws a static mesh of small snow quads on grass and plant cells, prop tiles and the
 * lids of barrels. draw() rebuilds the mesh through rebuildLevelMesh when the level, its size, the
 * accumulation or the dirty flag has changed, then submits only the rows around the camera. The
 * rebuild classifies each cell by its terrain value and by its plant and trap maps, and hands it
 * to one of three per-tile painters. The painters share the noise threshold from SnowGroundVisual,
 * a per-pixel hash bucket, the quad writer, the buffer cap and the per-row quad index.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Procedural snow on grass, plants, props and barrel lids.
 * Shares the noise/threshold model with {@link SnowGroundVisual}.
 */
public class SnowWallVisual extends Visual {

    /**
     * Direct buffer with room for MAX_QUADS quads, refilled from position zero on each rebuild.
     */
    private FloatBuffer vertices;
    private Vertexbuffer vbo;
    private int quadCount = 0;

    /**
     * Accumulation the mesh should reflect; changing it from outside triggers a rebuild on the
     * next draw.
     */
    public float targetAccumulation = 0.65f;

    /**
     * Starts at -1, so the first draw with a non-negative target rebuilds.
     */
    private float builtAccumulation = -1f;
    private int builtWidth = 0;
    private int builtHeight = 0;
    private Level builtLevel = null;
    /**
     * volatile, so a write from any thread is visible to the next draw.
     */
    private volatile boolean dirty = false;

    /**
     * Cap on quads for the whole level; painters return and the rebuild stops once it is reached.
     * The buffer holds exactly this many (4 vertices × 8 floats × 4 bytes).
     */
    private static final int MAX_QUADS = 16384;

    public SnowWallVisual() {
        super(0, 0, 0, 0);
        // 4 vertices of 8 floats per quad
        vertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(MAX_QUADS * 4 * 4 * 8));
    }

    /**
     * Appends one rectangle as four vertices with corner texture coordinates and a shared color;
     * every painter checks MAX_QUADS before calling it.
     */
    private void addQuad(float qx, float qy, float qw, float qh,
            float r, float g, float b, float alpha) {
        float x2 = qx + qw, y2 = qy + qh;
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, qx, qy, 0f, 0f), r, g, b, alpha);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x2, qy, 1f, 0f), r, g, b, alpha);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x2, y2, 1f, 1f), r, g, b, alpha);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, qx, y2, 0f, 1f), r, g, b, alpha);
        quadCount++;
    }

    /** Sparse snow on the lid area of a barrel standing below this cell. */
    private void renderBarrelLidSnow(int px, int py, int tileSize, float threshold, float accumulation) {
        float bx = px * tileSize;
        float by = py * tileSize;
        // Covers an 8×3 pixel band (rows 7 to 9, columns 4 to 11) of the cell above the barrel.
        for (int sy = 7; sy <= 9; sy++) {
            float ry = by + sy;
            int skip = 0;
            for (int sx = 4; sx <= 11; sx++) {
                if (quadCount >= MAX_QUADS) return;
                if (skip > 0) {
                    skip--;
                    continue;
                }
                float rx = bx + sx;
                // The noise bar is 95% of the level threshold, slightly easier to pass than the
                // grass test.
                if (SnowGroundVisual.sampleSnowNoise(rx, ry) < 0.95f * threshold) continue;

                int hash = (int) ((long) (ry * 1.0139042e9f + rx * 1664525f + (py * 53 + px * 37)) ^ 0x5deece66dL);
                // The pixel-and-cell hash is folded to a bucket from 0 to 99, and only buckets
                // below 35 become snow, roughly a third of the pixels that pass the noise test.
                int cluster = (((hash >>> 16) ^ hash) * 73244475 & 0x7fffffff) % 100;
                if (cluster >= 35) continue;

                int end = sx + 1;
                float qw;
                // Buckets divisible by 3 make a two-pixel quad if that stays within column 11; sx
                // is then moved to the covered column so it is not revisited.
                if (end <= 11 && cluster % 3 == 0) {
                    qw = 2f;
                } else {
                    end = sx;
                    qw = 1f;
                }
                addQuad(rx, ry, qw, 1f, 0.96f, 0.98f, 1f,
                        LevelEffectCallback.clampedLinear(accumulation, 0.28f, 0.45f, 0.75f));
                // After each quad, one or two columns are left empty depending on bucket parity,
                // which keeps the lid snow broken up.
                skip = cluster % 2 + 1;
                sx = end;
            }
        }
    }

    /** Snow on grass and plants, denser towards the top of the tile. */
    private void renderGrassSnow(int px, int py, int tileSize, float threshold, float accumulation) {
        float bx = px * tileSize;
        float by = py * tileSize;
        // Covers rows 1 to 11 of the tile; rowWeight scales density from 1 in rows 1–4 to 0.65 in
        // rows 5–8 and 0.3 in rows 9–11.
        for (int sy = 1; sy <= 11; sy++) {
            float ry = by + sy;
            float rowWeight = sy <= 4 ? 1f : sy <= 8 ? 0.65f : 0.3f;
            int skip = 0;
            for (int sx = 0; sx < 16; sx++) {
                if (quadCount >= MAX_QUADS) return;
                if (skip > 0) {
                    skip--;
                    continue;
                }
                float rx = bx + sx;
                float noise = SnowGroundVisual.sampleSnowNoise(rx, ry);
                if (noise < threshold) continue;

                // Measures how far the noise clears the threshold as a fraction of the remaining
                // range. The divisor is floored at 0.01, so a threshold at or above 1 never gives
                // a zero or negative divisor.
                float densityPct = (noise - threshold) / Math.max(0.01f, 1f - threshold);
                int hash = (int) ((long) (ry * 1.0139042e9f + rx * 1664525f + (py * 6271 + px * 7919)) ^ 0x5deece66dL);
                int mixed = (hash ^ (hash >>> 16)) * 73244475;
                int cluster = ((mixed ^ (mixed >>> 16)) & 0x7fffffff) % 100;
                // The keep chance in percent is densityPct × rowWeight × 70, capped at 60. With
                // threshold 0.5 and noise 0.8, densityPct is 0.6, so buckets 0 to 41 pass in row 2
                // and only 0 to 12 in row 10.
                if (cluster < Math.min(60f, densityPct * rowWeight * 70f)) {
                    int end = sx + 1;
                    float qw;
                    // Buckets divisible by 3 widen to two pixels when a column remains; end then
                    // points at the covered column.
                    if (end < 16 && cluster % 3 == 0) {
                        qw = 2f;
                    } else {
                        end = sx;
                        qw = 1f;
                    }
                    float r;
                    float g;
                    float alpha;
                    // The top three rows use the brighter color and their own opacity constants;
                    // this split is independent of the rowWeight bands.
                    if (sy <= 3) {
                        alpha = LevelEffectCallback.clampedLinear(accumulation, 0.3f, 0.65f, 0.92f);
                        r = 0.98f;
                        g = 1f;
                    } else {
                        alpha = LevelEffectCallback.clampedLinear(accumulation, 0.35f, 0.45f, 0.8f);
                        r = 0.93f;
                        g = 0.96f;
                    }
                    // Occasional bright flecks
                    if (cluster % 7 == 0) {
                        // A bucket divisible by 7 overrides both the color and the
                        // accumulation-based opacity with a fixed 0.95.
                        r = 1f;
                        g = 1f;
                        alpha = 0.95f;
                    }
                    addQuad(rx, ry, qw, 1f, r, g, 1f, alpha);
                    // Skipping one or two columns and moving sx to end spaces the flakes along the
                    // row.
                    skip = cluster % 2 + 1;
                    sx = end;
                }
            }
        }
    }

    /** Snow along the top rows of a prop, thinning with each row. */
    private void renderPropSnow(int px, int py, int tileSize, float threshold, float accumulation) {
        float bx = px * tileSize;
        float by = py * tileSize;
        // Covers only the top three pixel rows, columns 2 to 13. The keep limit 45 - sy*10 passes
        // buckets below 45, 35 and 25 for rows 0, 1 and 2.
        for (int sy = 0; sy <= 2; sy++) {
            float ry = by + sy;
            int skip = 0;
            for (int sx = 2; sx <= 13; sx++) {
                if (quadCount >= MAX_QUADS) return;
                if (skip > 0) {
                    skip--;
                    continue;
                }
                float rx = bx + sx;
                if (SnowGroundVisual.sampleSnowNoise(rx, ry) < 0.95f * threshold) continue;

                int hash = (int) ((long) (ry * 1.0139042e9f + rx * 1664525f + (py * 47 + px * 31)) ^ 0x5deece66dL);
                int cluster = (((hash >>> 16) ^ hash) * 73244475 & 0x7fffffff) % 100;
                if (cluster < 45 - sy * 10) {
                    int next = sx + 1;
                    float qw;
                    // A widened quad advances sx inside this branch, so the following skip applies
                    // after the covered column.
                    if (next <= 13 && cluster % 3 == 0) {
                        sx = next;
                        qw = 2f;
                    } else {
                        qw = 1f;
                    }
                    addQuad(rx, ry, qw, 1f, 0.96f, 0.98f, 1f,
                            LevelEffectCallback.clampedLinear(accumulation, 0.28f, 0.45f, 0.75f));
                    skip = cluster % 2 + 1;
                }
            }
        }
    }

    // Per-row quad start/end tracking for viewport-aware rendering
    private int[] rowStartQuad;
    /**
     * One past the last quad index of each row, paired with rowStartQuad.
     */
    private int[] rowEndQuad;

    // -- Visual lifecycle --

    @Override
    public void destroy() {
        super.destroy();
        if (vbo != null) {
            vbo.delete();
            vbo = null;
        }
        vertices = null;
        quadCount = 0;
    }

    @Override
    public void draw() {
        if (!visible) return;

        // Without a level the size is zero, so a mesh from an earlier level counts as stale.
        int currentWidth = Dungeon.level != null ? Dungeon.level.width() : 0;
        int currentHeight = Dungeon.level != null ? Dungeon.level.height() : 0;

        // Rebuild if dirty, state changed, or level dimensions differ
        if (dirty || builtLevel != Dungeon.level
                || builtWidth != currentWidth || builtHeight != currentHeight
                || builtAccumulation != targetAccumulation) {
            dirty = false;
            rebuildLevelMesh(targetAccumulation);
        }

        if (quadCount <= 0) return;

        // Uploaded on first use; later rebuilds push new data through updateVertices.
        if (vbo == null) vbo = new Vertexbuffer(vertices);

        com.watabou.noosa.Camera cam = Camera.main != null ? Camera.main : camera();
        if (cam == null) return;

        // Rows are 16 pixels tall with one row of margin on each side. For scroll.y = 100 and a
        // camera height of 180, this selects rows 5 to 19, clamped to the built height.
        int startRow = Math.max(0, (int) Math.floor(cam.scroll.y / 16f) - 1);
        int endRow = Math.min(builtHeight - 1,
                (int) Math.ceil((cam.scroll.y + cam.height) / 16f) + 1);
        if (startRow > endRow || rowStartQuad == null) return;

        // Cells are visited in row-major order, so the visible rows form one contiguous quad
        // range.
        int startQuad = rowStartQuad[startRow];
        int countQuad = rowEndQuad[endRow] - startQuad;
        if (countQuad <= 0) return;

        SnowScript script = SnowScript.get();
        script.camera(cam);
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        script.lighting(rm, gm, bm, am, 0f, 0f, 0f, 0f);
        Blending.enable();
        Blending.setNormalMode();
        script.drawQuadSet(vbo, countQuad, startQuad);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Marks the cached mesh for rebuild on the next draw.
     */
    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Scans the entire level and builds snow for grass, plants, props and barrel lids.
     * Quads are tracked per row so that draw() only submits the visible rows.
     */
    public void rebuildLevelMesh(float levelAccumulation) {
        Level level = Dungeon.level;
        if (level == null) return;
        dirty = false;
        this.targetAccumulation = levelAccumulation;
        this.builtLevel = level;

        int w = level.width();
        int h = level.height();
        this.x = 0;
        this.y = 0;
        this.width = w * 16;
        this.height = h * 16;
        this.builtWidth = w;
        this.builtHeight = h;
        this.builtAccumulation = levelAccumulation;

        // Near-zero accumulation leaves no quads but records the build parameters, so draw does
        // not rebuild every frame.
        if (levelAccumulation <= 0.01f) {
            this.quadCount = 0;
            return;
        }

        this.vertices.clear();
        this.quadCount = 0;

        // This one threshold is passed to every painter, and each painter derives its own noise
        // bar from it.
        float levelThreshold = SnowGroundVisual.coverageThreshold(levelAccumulation);

        // Per-row quad tracking for viewport-aware draw range
        if (rowStartQuad == null || rowStartQuad.length < h) {
            rowStartQuad = new int[h];
            rowEndQuad = new int[h];
        }

        int lastRow = -1;
        rows:
        for (int py = 0; py < h; py++) {
            lastRow = py;
            rowStartQuad[py] = quadCount;
            for (int px = 0; px < w; px++) {
                int cell = px + py * w;
                int tile = level.map[cell];

                // These terrains never carry snow
                if (tile == 5 || tile == 10 || tile == 31 || tile == 6) continue;

                // Grass terrain, or any cell holding a plant, gets grass snow. This test comes
                // first, so a plant on a trap cell is painted as grass.
                if (tile == 15 || (level.plants != null && level.plants.get(cell) != null)) {
                    renderGrassSnow(px, py, 16, levelThreshold, levelAccumulation);
                } else if (tile == 18 || tile == 19
                        || (level.traps != null && level.traps.get(cell) != null)) {
                    // Traps are covered by SnowTrapVisual
                    continue;
                } else if (tile == 27 || tile == 99 || tile == 100 || tile == 13 || tile == 28
                        || tile == 33 || tile == 34 || tile == 35 || tile == 36) {
                    // The prop group includes barrel values 33 and 34, so a barrel cell gets prop
                    // snow itself while a qualifying cell above it gets lid snow.
                    renderPropSnow(px, py, 16, levelThreshold, levelAccumulation);
                } else {
                    // Barrel in the cell below: snow on its lid
                    if (py < h - 1) {
                        int below = level.map[cell + w];
                        if ((below == 33 || below == 34) && !DungeonTileSheet.wallStitcheable(tile)) {
                            renderBarrelLidSnow(px, py, 16, levelThreshold, levelAccumulation);
                            // Checked right after painting, so the outer scan stops at once.
                            if (quadCount >= MAX_QUADS) break rows;
                        }
                    }
                    DungeonTileSheet.wallStitcheable(tile);
                    continue;
                }
                // Stops the whole scan once the cap is hit; the row being scanned is closed after
                // the loop.
                if (quadCount >= MAX_QUADS) break rows;
            }
            rowEndQuad[py] = quadCount;
        }
        // After an early stop, close the current row and leave the remaining rows empty
        if (lastRow >= 0) rowEndQuad[lastRow] = quadCount;
        for (int py = lastRow + 1; py < h; py++) {
            rowStartQuad[py] = quadCount;
            rowEndQuad[py] = quadCount;
        }

        // The limit marks the end of valid data for the upload: 4 vertices of 8 floats per quad.
        vertices.limit(quadCount * 4 * 8);
        vertices.position(0);

        // Without an existing vbo, the data is uploaded on the next draw instead.
        if (vbo != null && quadCount > 0) vbo.updateVertices(vertices);
    }
}
