/*
 * Builds and draws a mesh of one-pixel-tall coloured quads marking rain puddles, their lighter top
 * edges and faint damp rims on a level's floor cells. prepareFields sets the per-build thresholds
 * and fills per-cell flood and ground fields. buildRow then turns each 16x16 cell into pixel
 * masks, cleans them and emits horizontal runs through addQuad. rebuildLevelMesh writes the whole
 * mesh at once into vertices, while scheduleRebuild followed by repeated stepIncrementalRebuild
 * calls fills a staging buffer a few rows at a time and swaps it in at the end. The cur* fields,
 * floodField, groundField, fastCell and writingStaging are shared state across these methods, so
 * prepareFields must run before any buildRow call.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBake;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Ground puddles for rain, drawn from the same noise field as snow cover.
 *
 * <p>Puddles appear on walkable floor and grow together into broad wet areas
 * as the rain intensity rises.</p>
 */
public class RainGroundVisual extends Visual {

    /**
     * Static cache shared by every instance, valid while floodKeysNoise is the same noise array
     * and the key count matches the level length; guarded by the synchronized floodKeys method.
     */
    private static float[] floodKeys;
    private static float[] floodKeysNoise;

    /**
     * quadCount/maxQuads describe the live buffer; the staging* fields below describe an
     * incremental build that has not yet been swapped in.
     */
    private int quadCount = 0;
    private int maxQuads = 16384;
    private int stagingQuadCount = 0;
    private int stagingMaxQuads = 16384;
    private boolean stagingInProgress = false;
    private int stagingNextRow = 0;
    private Level stagingLevel = null;
    private int stagingWidth = 0;
    private int stagingHeight = 0;
    private float stagingIntensity = 0f;
    private boolean writingStaging = false;

    /**
     * Intensity that draw passes to a rebuild when the level changes or the mesh is dirty.
     */
    public float targetIntensity = 0.50f;

    /**
     * The built* fields record which level, size and intensity the live mesh was made for; draw
     * compares the level and size against Dungeon.level to detect a level change.
     */
    private float builtIntensity = -1f;
    private int builtWidth = 0;
    private int builtHeight = 0;
    private Level builtLevel = null;
    /**
     * Volatile, so a write made on one thread is visible to draw on another.
     */
    private volatile boolean dirty = true;

    /**
     * Each quad takes 32 floats: four vertices of eight floats each.
     */
    private FloatBuffer vertices;
    private FloatBuffer stagingVertices;

    private final float[] matrix = new float[16];

    /**
     * Per-build parameters written by prepareFields and read while rows are built.
     */
    private float curThreshold;
    private float curDampThreshold;
    private float curCover;
    private float[] curNoise;
    private int curNoiseW;
    private int curNoiseH;
    /**
     * True while the current cell's 3x3 neighbourhood is plain ground, so every pixel threshold
     * reduces to curThreshold or curDampThreshold.
     */
    private boolean fastCell;
    /**
     * Aliases of the cached per-cell arrays during a build; set to null once a build finishes,
     * while the cached arrays are kept for reuse.
     */
    private float[] floodField;
    private float[] groundField;
    private float[] cachedFloodField;
    private float[] cachedGroundField;
    private boolean[] cachedFloodedMask;
    private boolean[] cachedPuddleGround;
    private int floodW;
    private int floodH;
    /**
     * 16x16 scratch masks indexed [py][px], overwritten for each cell buildRow visits.
     */
    private final boolean[][] rawWater = new boolean[16][16];
    private final boolean[][] cleanWater = new boolean[16][16];
    private final boolean[][] dampWater = new boolean[16][16];
    /**
     * Quad index ranges per tile row, used by draw to render only the visible rows.
     */
    private int[] stagingRowStart;
    private int[] stagingRowEnd;
    private int[] rowStartQuad;
    private int[] rowEndQuad;
    private Vertexbuffer vbo;

    public RainGroundVisual() {
        super(0, 0, 0, 0);
        // 128 bytes per quad: 4 vertices x 8 floats x 4 bytes.
        vertices = BufferUtils2.asFloatBuffer(ByteBuffer.allocateDirect(maxQuads * (4 * 8 * 4)));
    }

    @Override
    public Camera camera() {
        // Prefers the main camera whenever one exists.
        Camera active = Camera.main;
        return active == null ? super.camera() : active;
    }

    @Override
    public void destroy() {
        // Releases the GPU buffer, stops any staged build and drops both vertex buffers.
        super.destroy();
        if (vbo != null) {
            vbo.delete();
            vbo = null;
        }
        stagingInProgress = false;
        vertices = null;
        stagingVertices = null;
        quadCount = 0;
        stagingQuadCount = 0;
    }

    @Override
    public void draw() {
        if (!visible) return;

        // A level or size change forces an immediate full rebuild, because the old mesh no longer
        // matches the map; a plain dirty flag only schedules an incremental build, and not while
        // one is already running.
        int currentWidth = Dungeon.level != null ? Dungeon.level.width() : 0;
        int currentHeight = Dungeon.level != null ? Dungeon.level.height() : 0;
        boolean levelChanged = builtLevel != Dungeon.level
                || builtWidth != currentWidth || builtHeight != currentHeight;
        if (levelChanged) {
            dirty = false;
            rebuildLevelMesh(targetIntensity);
        } else if (dirty && !stagingInProgress) {
            dirty = false;
            scheduleRebuild(targetIntensity);
        }

        if (quadCount <= 0) return;
        // Created lazily from the current vertices; later rebuilds push data through
        // updateVertices instead.
        if (vbo == null) vbo = new Vertexbuffer(vertices);
        Camera c = camera();
        if (c == null) return;

        // Culls by tile row with one row of slack on each side. Example: scroll.y 100, height 180
        // gives first = 6-1 = 5 and last = ceil(17.5)+1 = 19, clamped to builtHeight-1. This works
        // because rows are built in order, so their quads are contiguous.
        int first = Math.max(0, (int) Math.floor(c.scroll.y / 16f) - 1);
        int last = Math.min(builtHeight - 1, (int) Math.ceil((c.scroll.y + c.height)
                / 16f) + 1);
        // rowStartQuad stays null until a build has run past prepareFields.
        if (first > last || rowStartQuad == null) return;
        int start = rowStartQuad[first];
        int count = rowEndQuad[last] - start;
        if (count <= 0) return;

        // Quad coordinates are already in world pixels, so the model matrix is identity.
        SnowScript script = SnowScript.get();
        script.camera(c);
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        script.lighting(rm, gm, bm, am, 0, 0, 0, 0);
        Blending.enable();
        Blending.setNormalMode();
        script.drawQuadSet(vbo, count, start);
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Clears the flag on read, so each pending request is reported once unless markDirty is called
     * again.
     */
    public boolean consumeDirty() {
        if (!dirty) return false;
        dirty = false;
        return true;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Synchronous full rebuild that cancels any staged build. The built* fields are set before
     * prepareFields, so an empty result still counts as built for this level and draw does not
     * rebuild again every frame.
     */
    public void rebuildLevelMesh(float intensity) {
        Level level = Dungeon.level;
        if (level == null) return;

        stagingInProgress = false;
        dirty = false;
        builtLevel = level;
        builtWidth = level.width();
        builtHeight = level.height();
        builtIntensity = intensity;

        // Resets position and limit so addQuad writes from the start of the buffer.
        vertices.clear();
        quadCount = 0;
        if (!prepareFields(level, intensity)) return;

        if (rowStartQuad == null || rowStartQuad.length < builtHeight) {
            rowStartQuad = new int[builtHeight];
            rowEndQuad = new int[builtHeight];
        }
        // Damp rims are only produced at intensity 0.40 or more.
        boolean allowDamp = intensity >= 0.40f;
        // Routes addQuad to the live buffer.
        writingStaging = false;
        for (int ty = 0; ty < builtHeight; ty++) {
            rowStartQuad[ty] = quadCount;
            buildRow(ty, builtWidth, allowDamp);
            rowEndQuad[ty] = quadCount;
        }
        floodField = groundField = curNoise = null;
        fastCell = false;
        // The limit is cut to the written floats so the upload covers only this mesh.
        vertices.limit(quadCount * 32);
        vertices.position(0);
        // When vbo is still null, draw creates it from these vertices later.
        if (vbo != null && quadCount > 0) vbo.updateVertices(vertices);
    }

    /**
     * Computes the fields now but builds no rows; stepIncrementalRebuild produces the rows later
     * from the fields prepared here, while the old mesh keeps drawing.
     */
    public void scheduleRebuild(float intensity) {
        Level level = Dungeon.level;
        if (level == null) return;
        dirty = false;
        targetIntensity = intensity;

        // At rain too light for puddles the old mesh is cleared at once and recorded as built for
        // this level.
        if (!prepareFields(level, intensity)) {
            stagingInProgress = false;
            builtLevel = level;
            builtWidth = level.width();
            builtHeight = level.height();
            builtIntensity = intensity;
            vertices.clear();
            quadCount = 0;
            return;
        }

        int height = level.height();
        // The staging buffer is allocated on first use with at least 16384 quads or the live
        // capacity.
        if (stagingVertices == null) {
            stagingMaxQuads = Math.max(16384, maxQuads);
            stagingVertices = BufferUtils2.asFloatBuffer(ByteBuffer.allocateDirect(stagingMaxQuads
                    * (4 * 8 * 4)));
        }
        stagingVertices.clear();
        stagingQuadCount = 0;
        if (stagingRowStart == null || stagingRowStart.length < height) {
            stagingRowStart = new int[height];
            stagingRowEnd = new int[height];
        }

        stagingLevel = level;
        stagingWidth = level.width();
        stagingHeight = height;
        stagingIntensity = intensity;
        stagingNextRow = 0;
        stagingInProgress = true;
    }

    /**
     * Builds staged rows until the time budget runs out, and abandons the build if Dungeon.level
     * is no longer the staged level or its size changed.
     */
    public void stepIncrementalRebuild(long budgetNs) {
        if (!stagingInProgress) return;
        Level level = Dungeon.level;
        if (level == null || level != stagingLevel || level.width() != stagingWidth
                || level.height() != stagingHeight) {
            stagingInProgress = false;
            return;
        }

        boolean allowDamp = stagingIntensity >= 0.40f;
        writingStaging = true;
        // Despite its name, this holds the start time; the loop compares elapsed time against
        // budgetNs.
        long deadline = System.nanoTime();
        int rows = 0;
        try {
            while (stagingNextRow < stagingHeight) {
                stagingRowStart[stagingNextRow] = stagingQuadCount;
                buildRow(stagingNextRow, stagingWidth, allowDamp);
                stagingRowEnd[stagingNextRow] = stagingQuadCount;
                stagingNextRow++;
                // The budget is only checked after two rows, so every call makes progress even
                // with a zero budget.
                if (++rows >= 2 && System.nanoTime() - deadline >= budgetNs) break;
            }
        } finally {
            writingStaging = false;
            fastCell = false;
        }

        // On completion the live and staging buffers, their capacities and the row arrays swap
        // roles, so no allocation is needed and the old live buffer becomes the next staging
        // buffer.
        if (stagingNextRow >= stagingHeight) {
            stagingVertices.limit(stagingQuadCount * 32);
            stagingVertices.position(0);
            FloatBuffer built = vertices;
            vertices = stagingVertices;
            stagingVertices = built;
            int oldMax = maxQuads;
            maxQuads = stagingMaxQuads;
            stagingMaxQuads = oldMax;
            int[] oldStart = rowStartQuad;
            rowStartQuad = stagingRowStart;
            stagingRowStart = oldStart;
            int[] oldEnd = rowEndQuad;
            rowEndQuad = stagingRowEnd;
            stagingRowEnd = oldEnd;
            quadCount = stagingQuadCount;
            builtLevel = stagingLevel;
            builtWidth = stagingWidth;
            builtHeight = stagingHeight;
            builtIntensity = stagingIntensity;
            stagingInProgress = false;
            // The fields are only dropped here because rows built in later calls still need them.
            floodField = groundField = curNoise = null;
            if (vbo != null && quadCount > 0) vbo.updateVertices(vertices);
        }
    }

    /**
     * Returns -1 (no puddles) at intensity 0.04 or less. Otherwise the cover is 0.45 times the
     * clamped intensity to the power 1.3; for intensity 0.5 that is 0.45 x 0.406, about 0.183, and
     * for 1.0 it is 0.45.
     */
    public static float getPuddleThreshold(float intensity) {
        if (intensity <= 0.04f) return -1f;
        // Stronger rain puts a larger fraction of the noise field under the threshold.
        float targetCover = 0.45f
                * (float) Math.pow(Math.max(0.05f, Math.min(1f, intensity)), 1.3);
        return SnowGroundVisual.lowFractionThreshold(targetCover);
    }

    /**
     * Counts how many of a cell's 256 pixels (0 to 256) sample below threshold, reading the noise
     * directly and using no instance state.
     */
    public static int countPuddlePixels(Level level, int cell, float threshold) {
        int width = level.width();
        int cx = cell % width;
        int cy = cell / width;
        float cellX = cx * 16f;
        float cellY = cy * 16f;
        int count = 0;
        for (int py = 0; py < 16; py++) {
            float wy = cellY + py;
            for (int px = 0; px < 16; px++) {
                if (SnowGroundVisual.sampleSnowNoise(cellX + px, wy) < threshold) count++;
            }
        }
        return count;
    }

    /**
     * Returns null when the noise cache is missing or the level is not the current one; otherwise
     * it reuses or rebuilds the cached keys.
     */
    public static synchronized float[] floodKeys(Level level) {
        SnowGroundVisual.ensureNoiseCache(level);
        float[] n = SnowGroundVisual.noiseCacheRef(level);
        if (n == null || Dungeon.level != level) return null;
        if (floodKeys != null && floodKeysNoise == n && floodKeys.length == level.length()) {
            return floodKeys;
        }

        // The noise texture is 16 pixels per cell wide; each cell's 16x16 block is copied row by
        // row into values before sorting.
        int width = level.width();
        int textureWidth = width * 16;
        int length = level.length();
        float[] keys = new float[length];
        float[] values = new float[16 * 16];
        for (int cell = 0; cell < length; cell++) {
            int ox = (cell % width) * 16;
            int oy = (cell / width) * 16;
            int out = 0;
            for (int py = 0; py < 16; py++) {
                System.arraycopy(n, LevelEffectCallback.gridIndex(oy, py, textureWidth, ox),
                        values, out, 16);
                out += 16;
            }
            Arrays.sort(values);
            // Key per cell: the 224th of its 256 sorted noise samples.
            keys[cell] = values[223];
        }
        floodKeys = keys;
        floodKeysNoise = n;
        return keys;
    }

    /**
     * Grows the target buffer first, then writes four corners with texture coordinates (0,0),
     * (1,0), (1,1), (0,1) and one shared colour, and counts the quad for the buffer writingStaging
     * selects.
     */
    private void addQuad(float x, float y, float w, float h,
                         float r, float g, float b, float a) {
        ensureCapacity(1);
        float x2 = x + w;
        float y2 = y + h;
        FloatBuffer target = writingStaging ? stagingVertices : vertices;
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(target, x, y, 0f, 0f),
                r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(target, x2, y, 1f, 0f),
                r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(target, x2, y2, 1f, 1f),
                r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(target, x, y2, 0f, 1f),
                r, g, b, a);
        if (writingStaging) stagingQuadCount++;
        else quadCount++;
    }

    /**
     * Emits one quad one pixel tall covering pixels [start, endExclusive) of the row; empty runs
     * and type 0 emit nothing. The colours depend on the run type and on whether JungleBake is
     * active.
     */
    private void emitRunQuad(float wx0, float wy, int start, int endExclusive, int type) {
        if (start >= endExclusive || type == 0) return;
        float x = wx0 + start;
        float w = endExclusive - start;
        boolean jungle = JungleBake.active();

        float r, g, b, a;
        switch (type) {
            case 1:
                // Upper edge of a puddle: a lighter sheen.
                if (jungle) {
                    r = 0.56f; g = 0.76f; b = 0.72f; a = 0.34f;
                } else {
                    r = 0.58f; g = 0.76f; b = 0.90f; a = 0.42f;
                }
                break;
            case 2:
                // Puddle body with water directly above.
                if (jungle) {
                    r = 0.18f; g = 0.34f; b = 0.36f; a = 0.48f;
                } else {
                    r = 0.22f; g = 0.36f; b = 0.48f; a = 0.52f;
                }
                break;
            case 3:
                // Faint soaked rim around puddles.
                if (jungle) {
                    r = 0.12f; g = 0.16f; b = 0.14f; a = 0.22f;
                } else {
                    r = 0.12f; g = 0.18f; b = 0.26f; a = 0.24f;
                }
                break;
            default:
                return;
        }
        addQuad(x, wy, w, 1f, r, g, b, a);
    }

    /**
     * Used for neighbour pixels just outside the current cell; it applies only the threshold,
     * without the neighbour cleanup that cells' own pixels get.
     */
    private boolean isWaterPixel(float wx, float wy) {
        int pixelX = (int) wx;
        int pixelY = (int) wy;
        float threshold = fastCell ? curThreshold : effectiveThreshold(wx, wy, 0f);
        return sampleNoiseFast(pixelX, pixelY) < threshold;
    }

    /**
     * Same cover formula as buildRow's per-pixel slow path; changing one without the other makes
     * the tests at cell borders disagree with the cell's own pixels. Flood above 0.12 fades cover
     * out: at flood 0.2, fade is 0.286 and floodCover about 0.80, and from flood 0.40 floodCover
     * is 0. A target cover of 1 or more yields Float.MAX_VALUE, so every sample counts.
     */
    private float effectiveThreshold(float x, float y, float dampMargin) {
        if (fastCell) return dampMargin == 0f ? curThreshold : curDampThreshold;
        float flood = floodField != null ? bilinear(floodField, x, y) : 0f;
        float floodAlpha = 0f;
        float floodCover = 1f;
        if (flood > 0.12f) {
            if (flood > 0.25f) {
                float rise = Math.min(1f, (flood - 0.25f) * 2f);
                floodAlpha = Interpolation.smoothCurve(rise, 2f, 3f, rise * rise);
            }
            float fade = Math.min(1f, (flood - 0.12f) / 0.28f);
            floodCover = 1f - (3f - fade * 2f) * (fade * fade);
        }
        float groundCover = groundFactor(x, y);
        float coverFactor = groundCover * floodCover;
        if (floodAlpha <= 0f && dampMargin == 0f && coverFactor >= 1f) return curThreshold;
        float targetCover = (curCover
                + (1f - curCover) * floodAlpha * 0.35f + dampMargin)
                * coverFactor;
        return targetCover >= 1f
                ? Float.MAX_VALUE
                : SnowGroundVisual.lowFractionThreshold(targetCover);
    }

    /**
     * Maps a world pixel to cell space (0.0625 = 1/16), shifted by half a cell so that samples sit
     * at cell centres. Example: wx 24 gives fx 1.0, exactly cell 1's value, and wx 16 gives fx
     * 0.5, halfway between cells 0 and 1. Indices are floored for negatives and clamped to the
     * edges.
     */
    private float bilinear(float[] field, float wx, float wy) {
        float fx = wx * 0.0625f - 0.5f;
        float fy = wy * 0.0625f - 0.5f;
        int x0 = (int) fx;
        if (fx < x0) x0--;
        int y0 = (int) fy;
        if (fy < y0) y0--;
        float dx = fx - x0;
        float dy = fy - y0;
        int x1 = x0 + 1;
        int y1 = y0 + 1;
        x0 = x0 < 0 ? 0 : (x0 >= floodW ? floodW - 1 : x0);
        x1 = x1 < 0 ? 0 : (x1 >= floodW ? floodW - 1 : x1);
        y0 = y0 < 0 ? 0 : (y0 >= floodH ? floodH - 1 : y0);
        y1 = y1 < 0 ? 0 : (y1 >= floodH ? floodH - 1 : y1);
        int row0 = y0 * floodW;
        int row1 = y1 * floodW;
        float top = field[row0 + x0];
        float right = field[row0 + x1];
        float bottom = field[row1 + x0];
        float diagonal = field[row1 + x1];
        return Interpolation.diffMulAdd(right, top, dx, top)
                * (1f - dy)
                + (bottom + (diagonal - bottom) * dx) * dy;
    }

    /**
     * Returns 1 without a field or on full ground; otherwise it remaps the ground value from
     * [0.15, 1] to [0, 1], so values of 0.15 or less give t = 0.
     */
    private float groundFactor(float x, float y) {
        float[] field = groundField;
        if (field == null) return 1f;
        float ground = bilinear(field, x, y);
        if (ground >= 0.999f) return 1f;
        float t = Math.max(0f, Math.min(1f, (ground - 0.15f) / 0.85f));
        return Interpolation.smoothCurve(t, 2f, 3f, t * t);
    }

    /**
     * Clamps coordinates to the nearest edge cell.
     */
    private float fieldAt(float[] field, int x, int y) {
        if (x < 0) x = 0;
        else if (x >= floodW) x = floodW - 1;
        if (y < 0) y = 0;
        else if (y >= floodH) y = floodH - 1;
        return field[y * floodW + x];
    }

    /**
     * If all nine surrounding cells are full ground and none is flooded, every bilinear sample for
     * this cell and its one-pixel border is exactly 1 ground and 0 flood, so the per-pixel
     * threshold equals curThreshold exactly.
     */
    private boolean isSimpleNeighbourhood(int gx, int gy) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (fieldAt(groundField, gx + dx, gy + dy) < 1f) return false;
                if (fieldAt(floodField, gx + dx, gy + dy) > 0f) return false;
            }
        }
        return true;
    }

    /**
     * Grows to the larger of double the capacity or the need plus 2048 quads. Example: 16384 full
     * with one more needed gives max(32768, 18433) = 32768. The written floats are copied over.
     */
    private void ensureCapacity(int quads) {
        if (writingStaging) {
            if (stagingVertices == null) {
                stagingMaxQuads = Math.max(16384, maxQuads);
                stagingVertices = BufferUtils2.asFloatBuffer(ByteBuffer.allocateDirect(stagingMaxQuads
                        * (4 * 8 * 4)));
            }
            if (stagingQuadCount + quads > stagingMaxQuads) {
                int newMax = Math.max(stagingMaxQuads * 2, stagingQuadCount + quads + 2048);
                FloatBuffer grown = BufferUtils2.asFloatBuffer(ByteBuffer.allocateDirect(newMax
                        * (4 * 8 * 4)));
                stagingVertices.position(0);
                stagingVertices.limit(stagingQuadCount * 32);
                // Leaves grown's position just after the copied floats.
                grown.put(stagingVertices);
                stagingVertices = grown;
                stagingMaxQuads = newMax;
            }
            return;
        }
        if (quadCount + quads > maxQuads) {
            int newMax = Math.max(maxQuads * 2, quadCount + quads + 2048);
            FloatBuffer grown = BufferUtils2.asFloatBuffer(ByteBuffer.allocateDirect(newMax
                    * (4 * 8 * 4)));
            if (vertices != null) {
                vertices.position(0);
                vertices.limit(quadCount * 32);
                grown.put(vertices);
            }
            vertices = grown;
            maxQuads = newMax;
        }
    }

    /**
     * Returns false when the intensity gives no puddles. A cell counts as flood if its tile id is
     * 29, its water flag is set or the weather marks it flooded. Flooded cells also get ground 1,
     * so being next to a flood does not lower the ground factor.
     */
    private boolean prepareFields(Level level, float intensity) {
        SnowGroundVisual.ensureNoiseCache(level);
        float threshold = getPuddleThreshold(intensity);
        if (threshold < 0f) return false;

        int width = level.width();
        int height = level.height();
        int cellCount = level.length();
        curThreshold = threshold;
        curCover = SnowGroundVisual.uniformFraction(threshold);
        // Damp pixels use a cover 0.06 above the puddle cover.
        curDampThreshold = SnowGroundVisual.lowFractionThreshold(curCover + 0.06f);
        curNoise = SnowGroundVisual.noiseCacheRef(level);
        curNoiseW = width * 16;
        curNoiseH = height * 16;
        floodW = width;
        floodH = height;
        // The cached arrays only grow and are reused across builds, so they may be longer than
        // cellCount.
        if (cachedFloodField == null || cachedFloodField.length < cellCount) {
            cachedFloodField = new float[cellCount];
            cachedGroundField = new float[cellCount];
            cachedFloodedMask = new boolean[cellCount];
            cachedPuddleGround = new boolean[cellCount];
        }
        floodField = cachedFloodField;
        groundField = cachedGroundField;
        FloorWeather weather = level.weather();
        // Without floor weather, no cell is marked flooded.
        if (weather != null) weather.copyFloodedMask(cachedFloodedMask, cellCount);
        else Arrays.fill(cachedFloodedMask, 0, cellCount, false);
        boolean[] groundUnder = WeatherSurfaces.groundUnderMask(level);
        for (int cell = 0; cell < cellCount; cell++) {
            boolean flood = level.map[cell] == 29
                    || (level.water != null && level.water[cell])
                    || cachedFloodedMask[cell];
            boolean ground = !flood && isPuddleGroundFast(level, cell, groundUnder);
            cachedPuddleGround[cell] = ground;
            floodField[cell] = flood ? 1f : 0f;
            groundField[cell] = flood || ground ? 1f : 0f;
        }
        return true;
    }

    /**
     * Coordinates outside the cached texture, such as x = -1 when checking a left-edge neighbour,
     * fall back to sampling the noise directly.
     */
    private float sampleNoiseFast(int x, int y) {
        float[] texture = curNoise;
        if (texture == null || x < 0 || x >= curNoiseW || y < 0 || y >= curNoiseH) {
            return SnowGroundVisual.sampleSnowNoise(x, y);
        }
        return texture[y * curNoiseW + x];
    }

    /**
     * Skips flooded and non-ground cells, then per cell builds raw and damp masks, cleans the raw
     * mask and emits run quads.
     */
    private void buildRow(int ty, int width, boolean allowDamp) {
        int cellY = ty * 16;
        float cellYf = cellY;
        for (int tx = 0; tx < width; tx++) {
            int cell = ty * width + tx;
            if (floodField[cell] > 0f || !cachedPuddleGround[cell]) continue;
            int cellX = tx * 16;
            float cellXf = cellX;
            // fastCell is also read by isWaterPixel during the cleanup pass below.
            fastCell = isSimpleNeighbourhood(tx, ty);
            if (fastCell) {
                for (int py = 0; py < 16; py++) {
                    int pixelY = cellY + py;
                    for (int px = 0; px < 16; px++) {
                        float value = sampleNoiseFast(cellX + px, pixelY);
                        rawWater[py][px] = value < curThreshold;
                        if (allowDamp) dampWater[py][px] = value < curDampThreshold;
                    }
                }
            } else {
                for (int py = 0; py < 16; py++) {
                    int pixelY = cellY + py;
                    float wy = cellYf + py;
                    for (int px = 0; px < 16; px++) {
                        float wx = cellXf + px;
                        float noise = sampleNoiseFast(cellX + px, pixelY);
                        float floodAlpha = 0f;
                        float floodCover = 1f;
                        float flood = bilinear(floodField, wx, wy);
                        if (flood > 0.12f) {
                            if (flood > 0.25f) {
                                float rise = Math.min(1f, (flood - 0.25f) * 2f);
                                floodAlpha = Interpolation.smoothCurve(rise, 2f, 3f, rise * rise);
                            }
                            float fade = Math.min(1f, (flood - 0.12f) / 0.28f);
                            floodCover = 1f - (3f - fade * 2f) * (fade * fade);
                        }
                        float groundCover = groundFactor(wx, wy);
                        float coverFactor = groundCover * floodCover;
                        if (floodAlpha <= 0f && coverFactor >= 1f) {
                            rawWater[py][px] = noise < curThreshold;
                            if (allowDamp) dampWater[py][px] = noise < curDampThreshold;
                        } else {
                            float targetCover = (curCover
                                    + (1f - curCover) * floodAlpha * 0.35f)
                                    * coverFactor;
                            float coverThreshold = targetCover >= 1f
                                    ? Float.MAX_VALUE
                                    : SnowGroundVisual.lowFractionThreshold(targetCover);
                            rawWater[py][px] = noise < coverThreshold;
                            if (allowDamp) {
                                // The damp cover adds 0.06, scaled by the local cover factor, to
                                // the puddle cover.
                                float dampCover = coverFactor * 0.06f + targetCover;
                                float damp = dampCover >= 1f
                                        ? Float.MAX_VALUE
                                        : SnowGroundVisual.lowFractionThreshold(dampCover);
                                dampWater[py][px] = noise < damp;
                            }
                        }
                    }
                }
            }

            // Neighbours across the cell border are tested with isWaterPixel against the raw
            // threshold.
            for (int py = 0; py < 16; py++) {
                float wy = cellYf + py;
                for (int px = 0; px < 16; px++) {
                    if (!rawWater[py][px]) {
                        cleanWater[py][px] = false;
                        continue;
                    }
                    int water = 0;
                    if (py > 0 ? rawWater[py - 1][px] : isWaterPixel(cellXf + px, wy - 1f)) water++;
                    if (py < 16 - 1 ? rawWater[py + 1][px]
                            : isWaterPixel(cellXf + px, wy + 1f)) water++;
                    if (px > 0 ? rawWater[py][px - 1] : isWaterPixel(cellXf + px - 1f, wy)) water++;
                    if (px < 16 - 1 ? rawWater[py][px + 1]
                            : isWaterPixel(cellXf + px + 1f, wy)) water++;
                    // Suppress pixels with fewer than two water neighbours.
                    cleanWater[py][px] = water >= 2;
                }
            }

            // Run types: 0 none, 1 puddle top edge, 2 puddle body, 3 damp rim.
            for (int py = 0; py < 16; py++) {
                float wy = cellYf + py;
                int runStart = -1;
                int runType = 0;
                for (int px = 0; px < 16; px++) {
                    int type;
                    if (cleanWater[py][px]) {
                        // A pixel is body (2) when the pixel above is clean water and top edge (1)
                        // otherwise; on the cell's top row the pixel above is tested with
                        // isWaterPixel.
                        boolean seamless = py > 0 ? cleanWater[py - 1][px]
                                : isWaterPixel(cellXf + px, wy - 1f);
                        type = seamless ? 2 : 1;
                    } else if (allowDamp && dampWater[py][px]) {
                        type = 3;
                    } else {
                        type = 0;
                    }
                    // Run-length grouping: a type change flushes the previous run. Example: types
                    // 0,0,1,1,1,2 give a type-1 quad over [2,5) and, at the final flush, a type-2
                    // quad over [5,6); the type-0 run emits nothing.
                    if (runStart == -1 || runType != type) {
                        if (runStart != -1) {
                            emitRunQuad(cellXf, wy, runStart, px, runType);
                        }
                        runStart = px;
                        runType = type;
                    }
                }
                if (runStart != -1) emitRunQuad(cellXf, wy, runStart, 16, runType);
            }
        }
    }

    /**
     * Makes the same tests in the same order as isPuddleGround, but reads ground-under from a mask
     * computed once per build, with a bounds check on that mask.
     */
    private static boolean isPuddleGroundFast(Level level, int cell, boolean[] groundUnder) {
        int tile = level.map[cell];
        if (tile != 5 && tile != 6 && tile != 10
                && tile != 31 && tile != 15
                && tile != 30 && tile != 0
                && tile != 9 && tile != 29) {
            if (level.water != null && level.water[cell]) return false;
            if (tile == 18 || tile == 17
                     || tile == 19) return true;
            if (tile == 7 || tile == 37
                    || tile == 8 || tile == 22 || tile == 21) return true;
            if (groundUnder != null && cell < groundUnder.length && groundUnder[cell]) return true;
            if (tile >= Terrain.flags.length) return false;
            int flags = Terrain.flags[tile];
            // A tile not listed above qualifies only when bit 1 of its Terrain flags is set and
            // neither bit of 0x12 is.
            return (flags & 1) != 0 && (flags & 0x12) == 0;
        }
        return false;
    }

    /**
     * Per-cell form for callers outside a build, querying WeatherSurfaces directly for each cell.
     */
    public static boolean isPuddleGround(Level level, int cell) {
        int tile = level.map[cell];
        if (tile == 5 || tile == 6 || tile == 10
                || tile == 31 || tile == 15
                || tile == 30 || tile == 0
                || tile == 9 || tile == 29) {
            return false;
        }
        if (level.water != null && level.water[cell]) {
            return false;
        }
        if (tile == 18
                || tile == 17
                || tile == 19
                || tile == 7
                || tile == 37
                || tile == 8
                || tile == 22
                || tile == 21) {
            return true;
        }
        if (WeatherSurfaces.groundUnder(level, cell)) return true;
        if (tile >= Terrain.flags.length) return false;
        int flags = Terrain.flags[tile];
        return (flags & 1) != 0 && (flags & 0x12) == 0;
    }

}
