/*
 * Builds and draws a mesh of small snow quads that covers the current dungeon level. Each tile is
 * split into 16 by 16 one-unit cells, and each cell reads a value from a per-level noise grid. A
 * cell gets snow when that value clears a threshold set by the accumulation fraction plus
 * penalties near bare tiles, solid obstacles or shore. Neighbouring cells of the same shading type
 * are merged into one quad, written tile row by tile row into a direct float buffer. Per-row quad
 * ranges let draw() submit only the rows the camera can see. A mesh is built either all at once on
 * a level change, or through scheduleRebuild into a staging buffer that stepIncrementalRebuild
 * fills over several calls and then swaps in; the noise snapshot and quantile tables are static
 * and shared.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ProceduralNoise;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import app.util.random.LevelEffectCallback;
import Easing2.Interpolation;

/**
 * A Visual whose position is reset to the origin and whose size is set to the level's pixel size
 * on every completed build, for example 512 by 512 for a 32 by 32 tile level.
 */
public class SnowGroundVisual extends Visual {

    /**
     * Written only inside the synchronized block of ensureNoiseCache and read without a lock;
     * readers copy it to a local once so that level, grid size, offsets and data all come from one
     * snapshot.
     */
    private static volatile NoiseSnapshot cachedNoise;
    /**
     * Offsets of the most recent cache build, used as a fallback when the snapshot belongs to
     * another level or no level exists.
     */
    private static volatile float offX;
    private static volatile float offY;

    /** Precomputed snow noise grid for one level, with the seed and offsets it was built from. */
    public static final class NoiseSnapshot {
        /**
         * Compared by identity; together with grid size and seed it decides whether
         * ensureNoiseCache can reuse this snapshot.
         */
        final Level level;
        final int gridW, gridH;
        final long seed;
        final float offX, offY;
        /**
         * Row-major grid of gridW by gridH values, read at gy * gridW + gx.
         */
        final float[] data;

        public NoiseSnapshot(Level level, int gridW, int gridH, long seed,
                      float offX, float offY, float[] data) {
            this.level = level; this.gridW = gridW; this.gridH = gridH;
            this.seed = seed; this.offX = offX; this.offY = offY; this.data = data;
        }
    }

    /**
     * Created lazily in draw from the live buffer the first time there are quads to draw, and
     * refreshed after each completed build.
     */
    private Vertexbuffer vbo;
    /**
     * Live buffer read by draw, 32 floats per quad; after a build its limit is quadCount * 32 and
     * its position 0.
     */
    private FloatBuffer vertices;
    /**
     * Capacity of the live buffer in quads; it grows in ensureCapacity and is swapped with
     * stagingMaxQuads on commit because a capacity belongs to its buffer.
     */
    private int maxQuads = 49152;
    private int quadCount = 0;
    /**
     * Index of the first quad of each tile row, with rowEndQuad holding the exclusive end; draw
     * uses them to find the quad range of the visible rows.
     */
    private int[] rowStartQuad;
    private int[] rowEndQuad;

    // Back buffer for incremental rebuilds
    private FloatBuffer stagingVertices;
    /**
     * Swapped with the live row arrays on commit, so after a swap these hold the previous live
     * arrays and get reused.
     */
    private int[] stagingRowStart;
    private int[] stagingRowEnd;
    private int stagingQuadCount = 0;
    private int stagingMaxQuads = 49152;
    private boolean stagingInProgress = false;
    /**
     * Next tile row the incremental build will produce; rows below it are already in the staging
     * buffer.
     */
    private int stagingNextRow = 0;
    /**
     * Inputs captured by scheduleRebuild so that rows built over several frames all use the same
     * level, size, threshold, frozen state and under-mask.
     */
    private Level stagingLevel = null;
    private int stagingWidth = 0;
    private int stagingHeight = 0;
    private float stagingAccumulation = 0f;
    private float stagingBaseThreshold = 0f;
    private boolean stagingWaterFrozen = false;
    private boolean[] stagingUnderMask = null;

    // When true, addQuad and ensureCapacity write into the staging buffer
    // instead of the live one.
    private boolean writingStaging = false;

    // Noise cache for fast per-pixel lookup during buildRow
    private float[] curNoise;
    /**
     * Grid size in cells, that is tiles times 16, for the array bound in curNoise.
     */
    private int curNoiseW, curNoiseH;

    // Shared boundary flags instance; init() refills all fields so reuse is safe
    private final BoundaryFlags sharedFlags = new BoundaryFlags();

    // Compared with builtAccumulation each frame so that a changed target
    // triggers a rebuild even when the mesh is not marked dirty.
    public float targetAccumulation = 0.65f;
    /**
     * Starts at -1, which no target equals, and is compared exactly against targetAccumulation in
     * draw.
     */
    private float builtAccumulation = -1f;
    private int builtWidth = 0;
    private int builtHeight = 0;
    private Level builtLevel = null;

    /**
     * Volatile so a mark set on one thread is seen by the thread that calls draw.
     */
    private volatile boolean dirty = false;

    /**
     * Starts with zero size; the live buffer holds 49152 quads at 128 bytes each (32 floats of 4
     * bytes), 6,291,456 bytes in all.
     */
    public SnowGroundVisual() {
        super(0f, 0f, 0f, 0f);
        // 4 vertices of 8 floats per quad
        vertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(maxQuads * 128));
    }

    /**
     * Used by BoundaryFlags for its obstacle flags: wall-stitched tiles plus four listed ids thin
     * the snow with the smaller obstacle radius.
     */
    public static boolean isSolidObstacle(int tile) {
        return DungeonTileSheet.wallStitcheable(tile)
                || tile == 4
                || tile == 12
                || tile == 35
                || tile == 36;
    }

    /**
     * Reads the frozen state live from WeatherManager and looks only at the tile id, unlike the
     * three-argument overload, which also consults level.water.
     */
    public static boolean isNonSnowBoundary(int tile) {
        if (tile == 29) {
            return !WeatherManager.isWaterFrozen();
        }

        return tile == 0
                || tile == 9
                || tile == 5
                || tile == 6
                || tile == 10
                || tile == 31;
    }

    /** True if the tile at (x, y) is inside the level, is not tile 0 and is not water. */
    public static boolean isNonWaterShore(Level level, int x, int y, int width, int height) {
        // Cells outside the level never count as shore, so the level edge adds no shore falloff to
        // frozen water.
        if (level == null || x < 0 || x >= width || y < 0 || y >= height) return false;
        int i = y * width + x;
        int tile = level.map[i];
        if (tile == 0) return false;
        if (tile == 29) return false;
        if (level.water != null && level.water[i]) return false;
        return true;
    }

    private void addQuad(float qx, float qy, float qw, float qh,
                         float r, float g, float b, float a) {
        // Capacity is ensured before the target buffer is read on the next lines, because growing
        // replaces the buffer; reading it first would write into the discarded one.
        ensureCapacity(1);
        float right = qx + qw;
        float bottom = qy + qh;
        FloatBuffer vb = writingStaging ? stagingVertices : vertices;
        // Vertices go clockwise from the top-left with texture corners (0,0), (1,0), (1,1), (0,1),
        // each followed by the same colour.
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vb, qx, qy, 0f, 0f), r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vb, right, qy, 1f, 0f), r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vb, right, bottom, 1f, 1f), r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vb, qx, bottom, 0f, 1f), r, g, b, a);
        // Counts the quad in whichever buffer was written, matching the choice made for vb.
        if (writingStaging) stagingQuadCount++; else quadCount++;
    }

    /**
     * Grows to the larger of double the capacity and the needed count plus 4096; for example 49152
     * used quads plus 1 gives max(98304, 53249) = 98304.
     */
    private void ensureCapacity(int qs) {
        if (writingStaging) {
            if (stagingVertices == null) {
                // The staging buffer starts at no less than the live capacity, so a mesh that fit
                // before fits again without regrowing.
                stagingMaxQuads = Math.max(49152, maxQuads);
                stagingVertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(stagingMaxQuads * 128));
            }
            if (stagingQuadCount + qs <= stagingMaxQuads) return;
            stagingMaxQuads = Math.max(stagingMaxQuads * 2, stagingQuadCount + qs + 4096);
            FloatBuffer newBuf = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(stagingMaxQuads * 128));
            // Copies only the filled part, quads times 32 floats; afterwards the new buffer's
            // position sits right after the copied data, so the next writes append.
            stagingVertices.position(0);
            stagingVertices.limit(stagingQuadCount * 32);
            newBuf.put(stagingVertices);
            stagingVertices = newBuf;
            return;
        }
        if (quadCount + qs <= maxQuads) return;
        maxQuads = Math.max(maxQuads * 2, quadCount + qs + 4096);
        FloatBuffer newBuf = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(maxQuads * 128));
        // The live buffer is null after destroy, in which case a fresh empty buffer is used.
        if (vertices != null) {
            vertices.position(0);
            vertices.limit(quadCount * 32);
            newBuf.put(vertices);
        }
        vertices = newBuf;
    }

    /** Snow noise at a sub-tile grid position, taken from the cache when possible. */
    public static float sampleSnowNoise(float x, float y) {
        // A snapshot for another level is rebuilt first; inside the grid the cached value is
        // returned, and outside it the raw value is computed with the snapshot's own offsets so
        // both agree.
        Level level = Dungeon.level;
        NoiseSnapshot snap = cachedNoise;

        if (level != null && (snap == null || snap.level != level)) {
            ensureNoiseCache(level);
            snap = cachedNoise; // re-read after regeneration
        }

        if (snap != null && snap.level == level) {
            // Casting truncates toward zero, so coordinates between -1 and 0 read cell 0 instead
            // of taking the fallback.
            int ix = (int)x;
            int iy = (int)y;

            if (ix >= 0 && ix < snap.gridW && iy >= 0 && iy < snap.gridH) {
                return snap.data[iy * snap.gridW + ix];
            }

            return computeRawSnowNoise(x, y, snap.offX, snap.offY);
        }

        // With no current level, the static offsets of the last build are used.
        return computeRawSnowNoise(x, y, offX, offY);
    }

    /** Reads the bound noise grid, falling back to sampleSnowNoise outside of it. */
    private float sampleNoiseFast(int gx, int gy) {
        if (curNoise != null && gx >= 0 && gx < curNoiseW && gy >= 0 && gy < curNoiseH) {
            return curNoise[gy * curNoiseW + gx];
        }
        return sampleSnowNoise(gx, gy);
    }

    /** Builds the noise cache for a level unless one for the same level, size and seed exists. */
    public static void ensureNoiseCache(Level level) {
        if (level == null) return;

        // One cell per world unit: a 32 by 32 tile level gives a 512 by 512 grid, 262,144 samples
        // each computed with several Perlin calls.
        int gridW = level.width() * 16;
        int gridH = level.height() * 16;
        long seed = Dungeon.seedCurDepth();
        NoiseSnapshot snap = cachedNoise;

        // Unlocked fast path; the same test is repeated under the lock so that when two threads
        // race, only one builds the grid.
        if (snap != null && snap.level == level && snap.gridW == gridW
                && snap.gridH == gridH && snap.seed == seed) {
            return;
        }

        synchronized (SnowGroundVisual.class) {
            snap = cachedNoise;
            if (snap != null && snap.level == level && snap.gridW == gridW
                    && snap.gridH == gridH && snap.seed == seed) {
                return;
            }

            // The offsets come from the depth seed, so a given depth always gets the same snow
            // pattern.
            float newOffX = seedOffsetX(seed);
            float newOffY = seedOffsetY(seed);
            float[] data = new float[gridW * gridH];

            for (int gy = 0; gy < gridH; gy++) {
                int row = gy * gridW;

                for (int gx = 0; gx < gridW; gx++) {
                    data[row + gx] = computeRawSnowNoise(gx, gy, newOffX, newOffY);
                }
            }

            // The static offsets are written before the volatile snapshot is published, and the
            // data array is fully filled before that write.
            offX = newOffX;
            offY = newOffY;
            cachedNoise = new NoiseSnapshot(level, gridW, gridH, seed, newOffX, newOffY, data);
        }
    }

    /** The cached noise grid if it belongs to this level, else {@code null}. */
    public static float[] noiseCacheRef(Level level) {
        // Returns the snapshot's array itself, which buildRow binds as curNoise.
        NoiseSnapshot snap = cachedNoise;
        return (snap != null && snap.level == level) ? snap.data : null;
    }

    /**
     * Maps a raw field value to its reshaped value through a 2049-entry table over the field's
     * sampled range; for example, scaled = 10.25 takes index 10 and passes entries 10 and 11 with
     * fraction 0.25 to Interpolation.scaledOffset.
     */
    private static float computeRawSnowNoise(float x, float y, float offX, float offY) {
        float raw = fieldRaw(x, y, offX, offY);

        // Values at or below the sampled minimum return the first entry.
        if (raw <= SNOW_NOISE_MIN) {
            return SNOW_NOISE_TO_RAW_QS[0];
        }

        float scaled = (raw - SNOW_NOISE_MIN) * SNOW_NOISE_INV_SPAN;
        // Clamping at 2048 also keeps index + 1 within the table: the largest index reached is
        // 2047.
        if (scaled >= SNOW_QN * 2f) {
            return SNOW_NOISE_TO_RAW_QS[SNOW_QN * 2];
        }

        int index = (int)scaled;
        return Interpolation.scaledOffset(SNOW_NOISE_TO_RAW_QS[index + 1], SNOW_NOISE_TO_RAW_QS[index], scaled - index, SNOW_NOISE_TO_RAW_QS[index]);
    }

    /**
     * Quantile tables sampled once from the warped field noise and the legacy noise, used to map
     * raw field values onto the legacy noise distribution, plus a lookup table that does this
     * mapping directly for evenly spaced raw values.
     */
    private static final int SNOW_QN = 1024;
    /**
     * Java runs static initializers in text order, so these tables must be declared above the
     * static block that fills them or they would still be null when it runs.
     */
    private static final float[] LEVEL_QS = new float[SNOW_QN + 1];
    private static final float[] LEVEL_LEGACY_QS = new float[SNOW_QN + 1];
    /**
     * Twice as many steps as the quantile tables, giving a finer direct lookup.
     */
    private static final float[] SNOW_NOISE_TO_RAW_QS = new float[SNOW_QN * 2 + 1];
    /**
     * Both values are assigned once, in the static block below.
     */
    private static final float SNOW_NOISE_MIN;
    private static final float SNOW_NOISE_INV_SPAN;

    static {
        // Samples both noise functions at 192 by 192 points spaced 9.37 units apart, 36,864
        // samples, with zero offsets so the tables do not depend on any seed.
        int n = 192 * 192;
        float[] field = new float[n];
        float[] legacy = new float[n];
        int i = 0;

        for (int y = 0; y < 192; y++) {
            for (int x = 0; x < 192; x++, i++) {
                float wx = x * 9.37f;
                float wy = y * 9.37f;
                field[i] = fieldRaw(wx, wy, 0f, 0f);
                legacy[i] = legacyRaw(wx, wy);
            }
        }

        // Sorting makes index idx the idx-th smallest value, so evenly spaced indices give
        // quantiles.
        Arrays.sort(field);
        Arrays.sort(legacy);

        for (int q = 0; q <= SNOW_QN; q++) {
            // For example, q = 512 gives round(0.5 * 36863) = round(18431.5) = 18432, the median
            // sample.
            int idx = Math.round((float)q / SNOW_QN * (n - 1));
            LEVEL_QS[q] = field[idx];
            LEVEL_LEGACY_QS[q] = legacy[idx];
        }

        SNOW_NOISE_MIN = LEVEL_QS[0];
        // The tiny floor keeps the division below finite if every sample is equal.
        float span = Math.max(0.000001f, LEVEL_QS[SNOW_QN] - SNOW_NOISE_MIN);
        // Converts a raw offset from the minimum into table steps: span maps to 2048 steps.
        SNOW_NOISE_INV_SPAN = (SNOW_QN * 2f) / span;

        // For each of the 2049 evenly spaced raw values over the field range, finds its rank among
        // the field samples and takes the legacyRaw value at the same rank, matching the two
        // distributions quantile by quantile.
        for (int q = 0; q <= SNOW_QN * 2; q++) {
            float value = Interpolation.mapRange(q, SNOW_QN * 2f, span, SNOW_NOISE_MIN);
            SNOW_NOISE_TO_RAW_QS[q] = uniformToLegacy(fieldToUniform(value));
        }
    }

    /**
     * Domain-warped sum of four Perlin octaves: two low-frequency samples at scale 0.02, times 6,
     * shift the sampling point, then octaves at 0.012, 0.04, 0.11 and 0.28 are remapped with (p +
     * 1) * 0.5 and weighted 0.45, 0.30, 0.17 and 0.08, which sum to 1.
     */
    private static float fieldRaw(float x, float y, float ox, float oy) {
        float wx = x + ox;
        float wy = y + oy;
        float warpScale = 0.02f;
        float wx2 = wx * warpScale;
        float wy2 = wy * warpScale;
        // The 31.7 and 57.3 shifts sample different points for the two warp axes, so warpX and
        // warpY differ.
        float warpX = ProceduralNoise.perlin2D(wx2 + 31.7f, wy2) * 6.0f;
        float warpY = ProceduralNoise.perlin2D(wx2, wy2 + 57.3f) * 6.0f;
        float sx = wx + warpX;
        float sy = wy + warpY;
        float n0 = (ProceduralNoise.perlin2D(sx * 0.012f, sy * 0.012f) + 1f) * 0.5f;
        float n1 = (ProceduralNoise.perlin2D(sx * 0.04f, sy * 0.04f) + 1f) * 0.5f;
        float n2 = (ProceduralNoise.perlin2D(sx * 0.11f, sy * 0.11f) + 1f) * 0.5f;
        float n3 = (ProceduralNoise.perlin2D(sx * 0.28f, sy * 0.28f) + 1f) * 0.5f;

        return 0.45f * n0 + 0.30f * n1 + 0.17f * n2 + 0.08f * n3;
    }

    /**
     * Three unwarped octaves weighted 0.68, 0.24 and 0.08, summing to 1; only its distribution is
     * used, through the quantile tables.
     */
    private static float legacyRaw(float x, float y) {
        float n1 = (ProceduralNoise.perlin2D(x * 0.04f, y * 0.04f) + 1f) * 0.5f;
        float n2 = (ProceduralNoise.perlin2D(x * 0.11f, y * 0.11f) + 1f) * 0.5f;
        float n3 = (ProceduralNoise.perlin2D(x * 0.28f, y * 0.28f) + 1f) * 0.5f;
        return 0.68f * n1 + 0.24f * n2 + 0.08f * n3;
    }

    /**
     * Rank of a raw field value among the field quantiles, from 0 to 1; the minimum span treats
     * near-equal neighbouring quantiles as flat.
     */
    private static float fieldToUniform(float value) {
        return sampleUniformQuantized(value, LEVEL_QS, LEVEL_QS[0], LEVEL_QS[SNOW_QN], 0.000001f);
    }

    /**
     * Fraction of legacy-distributed noise values below noiseValue, the inverse of
     * uniformToLegacy; a minimum span of 0 interpolates over any positive gap.
     */
    public static float uniformFraction(float noiseValue) {
        return sampleUniformQuantized(noiseValue, LEVEL_LEGACY_QS, LEVEL_LEGACY_QS[0], LEVEL_LEGACY_QS[SNOW_QN], 0f);
    }

    /**
     * Values at the ends return exactly 0 or 1, so the binary search only runs with min < value <
     * max and always ends with values[lo] <= value < values[hi] and hi = lo + 1.
     */
    private static float sampleUniformQuantized(float value, float[] values, float min, float max, float minSpan) {
        if (value <= min) {
            return 0f;
        }
        if (value >= max) {
            return 1f;
        }

        int lo = 0;
        int hi = SNOW_QN;

        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (values[mid] <= value) {
                lo = mid;
            } else {
                hi = mid;
            }
        }

        // For example, a value halfway between values[300] and values[301] gives (300 + 0.5) /
        // 1024 ≈ 0.2935; equal neighbours give span 0 and t = 0.
        float span = values[hi] - values[lo];
        float t = span > minSpan ? (value - values[lo]) / span : 0f;

        return (lo + t) / SNOW_QN;
    }

    /**
     * Inverse of the rank: fraction 0.25 gives scaled 256 and returns entry 256 exactly, while
     * fractions strictly between 0 and 1 keep index + 1 at 1024 or below.
     */
    private static float uniformToLegacy(float fraction) {
        if (fraction <= 0f) {
            return LEVEL_LEGACY_QS[0];
        }
        if (fraction >= 1f) {
            return LEVEL_LEGACY_QS[SNOW_QN];
        }

        float scaled = fraction * SNOW_QN;
        int index = (int)scaled;
        return Interpolation.scaledOffset(LEVEL_LEGACY_QS[index + 1], LEVEL_LEGACY_QS[index], scaled - index,
                LEVEL_LEGACY_QS[index]);
    }

    /** Inverse of {@link #uniformFraction}: the noise threshold above which the given
     *  fraction of all cells lies. */
    public static float coverageThreshold(float coverageFraction) {
        float f = Math.max(0f, Math.min(1f, coverageFraction));
        // Coverage 0.65 gives uniformToLegacy(0.35): the value below which 35% of cells fall, so
        // about 65% of cells clear it.
        return uniformToLegacy(1f - f);
    }

    /**
     * Clamped like coverageThreshold, but returns the value below which the given fraction of
     * cells falls.
     */
    public static float lowFractionThreshold(float lowFraction) {
        float f = Math.max(0f, Math.min(1f, lowFraction));
        return uniformToLegacy(f);
    }

    /** Rebuilds the whole snow mesh for the current level at once. */
    public void rebuildLevelMesh(float accumulation) {
        // With no level, the current mesh and built state are left as they are.
        if (Dungeon.level == null) return;

        // Drop any in-progress incremental staging build.
        stagingInProgress = false;
        // Cancelling staging here means a later stepIncrementalRebuild cannot swap an older mesh
        // over this one.
        dirty = false;
        targetAccumulation = accumulation;

        Level level = Dungeon.level;
        ensureNoiseCache(level);
        int width = level.width();
        int height = level.height();
        // The Visual's position and size are reset to the level's pixel extent; builtWidth and
        // builtHeight stay in tiles because draw compares them with the level size.
        x = 0;
        y = 0;
        this.width = width * 16;
        this.height = height * 16;
        builtWidth = width;
        builtHeight = height;
        builtAccumulation = accumulation;
        builtLevel = level;
        // Clearing sets position 0 and limit to capacity so the rows write from the start.
        vertices.clear();
        quadCount = 0;

        // At 0.01 or less the mesh stays empty; quadCount is 0, so draw returns before touching
        // the vertex buffer.
        if (accumulation <= 0.01f) {
            vertices.position(0);
            return;
        }

        float baseThreshold = coverageThreshold(accumulation);
        boolean waterFrozen = WeatherManager.isWaterFrozen();
        // Cells set in this mask are treated like cut-out tiles in buildRow, so they take snow
        // even when not passable.
        boolean[] underMask = WeatherSurfaces.groundUnderMask(level);
        // Binds the level's grid for sampleNoiseFast; the width and height are in cells.
        curNoise = noiseCacheRef(level);
        curNoiseW = width * 16;
        curNoiseH = height * 16;

        // The row arrays only grow; a shorter level reuses the larger arrays.
        if (rowStartQuad == null || rowStartQuad.length < height) {
            rowStartQuad = new int[height];
            rowEndQuad = new int[height];
        }

        // Set explicitly so addQuad writes to the live buffer.
        writingStaging = false;

        for (int ty = 0; ty < height; ty++) {
            // Rows are built in order, so each row's quads are contiguous and rows follow one
            // another in the buffer.
            rowStartQuad[ty] = quadCount;
            buildRow(level, ty, width, height, accumulation, baseThreshold, waterFrozen, underMask, sharedFlags);
            rowEndQuad[ty] = quadCount;
        }

        // Release the noise grid reference
        curNoise = null;
        // Limit marks the end of the quads written for the upload and for draw.
        vertices.limit(quadCount * 32);
        vertices.position(0);

        // If the vertex buffer does not exist yet, draw creates it from the live buffer on its
        // next call.
        if (vbo != null && quadCount > 0) {
            vbo.updateVertices(vertices);
        }
    }

    /** Starts an incremental rebuild into the staging buffers; stepIncrementalRebuild advances it. */
    public void scheduleRebuild(float accumulation) {
        Level level = Dungeon.level;
        if (level == null) return;
        // Clearing dirty here keeps draw from scheduling the same rebuild again next frame.
        dirty = false;
        targetAccumulation = accumulation;

        if (accumulation <= 0.01f) {
            // No snow: cancel any staging build and clear the live mesh right away.
            stagingInProgress = false;
            // The built state is set right away so draw sees a matching level and accumulation and
            // does not rebuild again.
            builtLevel = level;
            builtWidth = level.width();
            builtHeight = level.height();
            builtAccumulation = accumulation;
            vertices.clear();
            vertices.position(0);
            quadCount = 0;
            return;
        }

        ensureNoiseCache(level);

        // Reset the staging buffer and its cursor; the live mesh fields are
        // not touched.
        int width = level.width();
        int height = level.height();
        // Allocated lazily, with no less than the live capacity.
        if (stagingVertices == null) {
            stagingMaxQuads = Math.max(49152, maxQuads);
            stagingVertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(stagingMaxQuads * 128));
        }
        stagingVertices.clear();
        stagingQuadCount = 0;

        // Grows only; a smaller level reuses the existing arrays.
        if (stagingRowStart == null || stagingRowStart.length < height) {
            stagingRowStart = new int[height];
            stagingRowEnd = new int[height];
        }

        stagingLevel = level;
        stagingWidth = width;
        stagingHeight = height;
        stagingAccumulation = accumulation;
        // The threshold and frozen state are read once here; changes after this call reach the
        // mesh only through a later rebuild.
        stagingBaseThreshold = coverageThreshold(accumulation);
        stagingWaterFrozen = WeatherManager.isWaterFrozen();
        stagingUnderMask = WeatherSurfaces.groundUnderMask(level);

        // buildRow reads curNoise; keep the cache bound while the staging
        // build progresses.
        curNoise = noiseCacheRef(level);
        curNoiseW = width * 16;
        curNoiseH = height * 16;
        stagingNextRow = 0;
        // From here draw will not start another incremental build until this one commits or is
        // dropped.
        stagingInProgress = true;
    }

    /** Builds at least two staging rows, then more until the time budget is used up;
     *  swaps the staging mesh in once all rows are done. */
    public void stepIncrementalRebuild(long budgetNanos) {
        // Does nothing unless scheduleRebuild has started a build that is neither finished nor
        // cancelled.
        if (!stagingInProgress) return;
        Level level = Dungeon.level;
        if (level == null || level != stagingLevel) {
            // Level changed mid-build; drop the stale staging build.
            stagingInProgress = false;
            return;
        }

        int width = stagingWidth;
        int height = stagingHeight;
        // A resized level also drops the build, since the staged rows would not match its tiles.
        if (level.width() != width || level.height() != height) {
            stagingInProgress = false;
            return;
        }

        // Route quad writes into the staging buffer while rows are built.
        writingStaging = true;
        // Checked after each row, so a row is never left half built.
        long deadline = System.nanoTime() + budgetNanos;

        // The finally block clears writingStaging even if buildRow throws, so later full rebuilds
        // write to the live buffer.
        try {
            int rowsDone = 0;
            while (stagingNextRow < height) {
                stagingRowStart[stagingNextRow] = stagingQuadCount;
                buildRow(level, stagingNextRow, width, height,
                        stagingAccumulation, stagingBaseThreshold,
                        stagingWaterFrozen, stagingUnderMask, sharedFlags);
                stagingRowEnd[stagingNextRow] = stagingQuadCount;
                stagingNextRow++;
                rowsDone++;

                // At least two rows run per call, so the build always advances; a 64-row level
                // with a zero budget finishes in 32 calls. The subtraction form stays correct if
                // nanoTime wraps.
                if (rowsDone >= 2 && System.nanoTime() - deadline >= 0) break;
            }
        } finally {
            writingStaging = false;
        }

        if (stagingNextRow >= height) {
            // Swap buffers and indices live-vs-staging so the next
            // frame's draw() reads the new mesh from the live view.
            stagingVertices.limit(stagingQuadCount * 32);
            stagingVertices.position(0);

            // The old live buffer becomes the next staging buffer, so no new allocation is needed.
            FloatBuffer tmpV = vertices;
            vertices = stagingVertices;
            stagingVertices = tmpV;

            int tmpMax = maxQuads;
            maxQuads = stagingMaxQuads;
            stagingMaxQuads = tmpMax;

            int[] tmpRowStart = rowStartQuad;
            rowStartQuad = stagingRowStart;
            stagingRowStart = tmpRowStart;

            int[] tmpRowEnd = rowEndQuad;
            rowEndQuad = stagingRowEnd;
            stagingRowEnd = tmpRowEnd;

            // The committed state mirrors what rebuildLevelMesh sets, so draw sees matching level,
            // size and accumulation.
            quadCount = stagingQuadCount;
            builtLevel = stagingLevel;
            builtWidth = stagingWidth;
            builtHeight = stagingHeight;
            builtAccumulation = stagingAccumulation;
            x = 0f;
            y = 0f;
            this.width = builtWidth * 16;
            this.height = builtHeight * 16;
            stagingInProgress = false;
            // drop transient staging refs immediately after commit
            stagingUnderMask = null;
            curNoise = null;

            // The upload uses the new buffer; if the vertex buffer does not exist yet, draw
            // creates it from this buffer later.
            if (vbo != null && quadCount > 0) {
                vbo.updateVertices(vertices);
            }
        }
    }

    /**
     * Cells outside the level never repel; water, whether from tile 29 or the water mask, repels
     * only while unfrozen and otherwise returns false without reaching the id list.
     */
    public static boolean isNonSnowBoundary(Level level, int cell, boolean waterFrozen) {
        if (level == null || cell < 0 || cell >= level.length()) return false;

        int tile = level.map[cell];
        if (tile == 29 || (level.water != null && level.water[cell])) {
            return !waterFrozen;
        }

        return tile == 0
                || tile == 9
                || tile == 5
                || tile == 6
                || tile == 10
                || tile == 31;
    }

    /**
     * Emits the quads of one tile row, tile by tile and cell row by cell row. A tile is skipped
     * unless it is passable, falls in a shape category or is frozen water. Cut-out shapes then
     * remove cells, each remaining cell is compared with its threshold, and runs of equal type
     * become quads. Runs close at the end of every 16-cell row, so a quad never crosses a tile
     * edge.
     */
    private void buildRow(Level level, int ty, int width, int height,
                          float accumulation, float baseThreshold, boolean waterFrozen, boolean[] underMask,
                          BoundaryFlags bf) {
        // One world unit per cell, so a tile is 16 units wide.
        final float miniStep = 16f / 16f;

        for (int tx = 0; tx < width; tx++) {
            int i = ty * width + tx;
            int heroTerrain = level.map[i];
            // These four ids never get snow, and they are also in the isNonSnowBoundary list, so
            // neighbouring tiles thin their snow toward them.
            if (heroTerrain == 5
                    || heroTerrain == 6
                    || heroTerrain == 10
                    || heroTerrain == 31) {
                continue;
            }

            // Tiles that take snow without any cut-out shape
            boolean extraGround = heroTerrain == 18 || heroTerrain == 19 || heroTerrain == 17;

            // Each category below selects one cut-out shape in the cell loop; a tile in none of
            // them gets no cut-out.
            boolean bush = heroTerrain == 25 || heroTerrain == 26;

            boolean stonePath = heroTerrain == 33 || heroTerrain == 34 || heroTerrain == 13;

            boolean halfFur = heroTerrain == 27 || heroTerrain == 99 || heroTerrain == 100;

            boolean curveFur = heroTerrain == 28;

            boolean deskFur = heroTerrain == 24 || heroTerrain == 3;

            boolean chairFur = heroTerrain == 11;

            boolean flatFur = heroTerrain == 23;

            boolean veg = heroTerrain == 7 || heroTerrain == 37
                    || heroTerrain == 8 || heroTerrain == 22 || heroTerrain == 21;

            // Any shape category, or a set under-mask entry, lets the tile take snow; the length
            // check covers a mask shorter than the level.
            boolean cap = bush || stonePath || halfFur || curveFur || deskFur || chairFur || flatFur
                    || (underMask != null && i < underMask.length && underMask[i]);

            boolean water = heroTerrain == 29 || (level.water != null && level.water[i]);
            // Frozen water takes snow shaped by shore distance instead of by accumulation.
            boolean shallow = water && waterFrozen;

            // Bit 1 of the terrain flags marks passable tiles; ids past the end of the flags array
            // count as not passable.
            boolean passable = heroTerrain < Terrain.flags.length && (Terrain.flags[heroTerrain] & 1) != 0;

            if (!(passable || extraGround || cap || veg || shallow)) continue;

            // Unfrozen water and tiles 0 and 9 stay bare.
            boolean isLiquid = water && !shallow;

            if (heroTerrain == 0 || heroTerrain == 9) continue;
            if (isLiquid) continue;

            // Fills the shared flags for this tile; they are read only in the non-water threshold
            // branch below.
            bf.init(level, i, tx, ty, width, height, waterFrozen);

            // Frozen water: which neighbours (cardinal and diagonal) are dry shore.
            boolean shoreW = shallow && isNonWaterShore(level, tx - 1, ty,     width, height);
            boolean shoreE = shallow && isNonWaterShore(level, tx + 1, ty,     width, height);
            boolean shoreN = shallow && isNonWaterShore(level, tx,     ty - 1, width, height);
            boolean shoreS = shallow && isNonWaterShore(level, tx,     ty + 1, width, height);
            boolean shoreNW = shallow && isNonWaterShore(level, tx-1, ty-1, width, height);
            boolean shoreNE = shallow && isNonWaterShore(level, tx+1, ty-1, width, height);
            boolean shoreSW = shallow && isNonWaterShore(level, tx-1, ty+1, width, height);
            boolean shoreSE = shallow && isNonWaterShore(level, tx+1, ty+1, width, height);
            // When false, cardDist stays at 16, the no-shore distance.
            boolean anyShore = shoreW || shoreE || shoreN || shoreS
                    || shoreNW || shoreNE || shoreSW || shoreSE;

            // Top-left corner of the tile in world units, which are also noise-grid units.
            float cellX = tx * 16f;
            float cellY = ty * 16f;

            for (int my = 0; my < 16; my++) {
                float worldY = cellY + my * miniStep;
                int gy = ty * 16 + my;
                // A runStart of -1 means no run is open; runType is the shading type of the open
                // run.
                int runStart = -1;
                int runType = 0;

                for (int mx = 0; mx < 16; mx++) {
                    float worldX = cellX + mx * miniStep;
                    int gx = tx * 16 + mx;
                    float noise = sampleNoiseFast(gx, gy);

                    // Removes a region from the top of the tile: a cell is cut when its row lies
                    // below a curve of its distance from the centre column and that distance is
                    // under halfWidth, for example 4.6 at my = 4.5 and 4.06 at my = 0. Noise
                    // shifts both limits by up to 0.6.
                    if (stonePath) {
                        float lateral = Math.abs(mx - 7.5f);
                        float halfWidth = 4.6f - Math.abs(my - 4.5f) * 0.12f;
                        float depthFade = BufferUtils2.curveValue(lateral, lateral, 0.08f, 9.8f);
                        float wobble = (noise - 0.5f) * 1.2f;

                        if (my < depthFade + wobble && lateral < halfWidth + wobble) {
                            // Each cut-out closes any open run at mx, so that run's quad ends just
                            // before the cut cell.
                            if (runStart != -1) {
                                emitRunQuad(cellX, worldY, runStart, mx, runType, accumulation);
                                runStart = -1;
                            }

                            continue;
                        }

                    } else if (bush) {
                        // Same shape as the path cut-out, with curve constant 10.5 and a fixed
                        // half-width of 4.8.
                        float lateral = Math.abs(mx - 7.5f);
                        float depthFade = BufferUtils2.curveValue(lateral, lateral, 0.08f, 10.5f);
                        float wobble = (noise - 0.5f) * 1.2f;

                        if (my < depthFade + wobble && lateral < wobble + 4.8f) {
                            if (runStart != -1) {
                                emitRunQuad(cellX, worldY, runStart, mx, runType, accumulation);
                                runStart = -1;
                            }

                            continue;
                        }

                    } else if (halfFur) {
                        // Cells whose row index, shifted by noise through
                        // Interpolation.scaledOffset, falls below 7.5 are cut.
                        if (Interpolation.scaledOffset(noise, 0.5f, 1.2f, my) < 7.5f) {
                            if (runStart != -1) {
                                emitRunQuad(cellX, worldY, runStart, mx, runType, accumulation);
                                runStart = -1;
                            }

                            continue;
                        }

                    } else if (curveFur) {
                        float lateral = Math.abs(mx - 7.5f);
                        // Same shape again with curve constants 0.09 and 10.2.
                        float depthFade = BufferUtils2.curveValue(lateral, lateral, 0.09f, 10.2f);
                        float wobble = (noise - 0.5f) * 1.2f;

                        if (my < depthFade + wobble && lateral < wobble + 4.8f) {
                            if (runStart != -1) {
                                emitRunQuad(cellX, worldY, runStart, mx, runType, accumulation);
                                runStart = -1;
                            }

                            continue;
                        }

                    } else if (deskFur) {
                        // Cuts a disc around the tile centre (7.5, 7.5) whose radius comes from
                        // 5.2 and the noise; corner cell (0, 0) lies hypot(7.5, 7.5) ≈ 10.61 from
                        // the centre.
                        float extent = Interpolation.scaledOffset(noise, 0.5f, 1.2f, 5.2f);
                        float dist = (float)Math.hypot(mx - 7.5f, my - 7.5f);

                        if (dist < extent) {
                            if (runStart != -1) {
                                emitRunQuad(cellX, worldY, runStart, mx, runType, accumulation);
                                runStart = -1;
                            }

                            continue;
                        }

                    } else if (chairFur) {
                        // Cuts a square around the centre whose half-side comes from 4.2 and the
                        // noise.
                        float extent = Interpolation.scaledOffset(noise, 0.5f, 1.2f, 4.2f);
                        float distX = Math.abs(mx - 7.5f);
                        float distY = Math.abs(my - 7.5f);

                        if (distX < extent && distY < extent) {
                            if (runStart != -1) {
                                emitRunQuad(cellX, worldY, runStart, mx, runType, accumulation);
                                runStart = -1;
                            }

                            continue;
                        }
                    }

                    // -1 marks a tile that is not vegetation, so the type-5 test further down
                    // requires a value of 0 or more.
                    float largeVeg = -1f;

                    if (veg) {
                        // Noise-shifted distance from the centre: below 3.2 the cell is a hole,
                        // and from 3.2 to below 5.6 it lies in a ring.
                        largeVeg = Interpolation.scaledOffset(noise, 0.5f, 1.4f, (float)Math.hypot(mx - 7.5f, my - 7.5f));

                        if (largeVeg < 3.2f) {
                            if (runStart != -1) {
                                emitRunQuad(cellX, worldY, runStart, mx, runType, accumulation);
                                runStart = -1;
                            }

                            continue;
                        }

                        if (largeVeg < 5.6f) {
                            // Dither the ring around the hole: drop about half of the pixels
                            int hash = (int) ((long) (1.0139042e9f * worldY + 1.664525e6f * worldX + (ty * 67 + tx * 47))
                                    ^ 0x5DEECE66DL);

                            // The parity test keeps or drops each ring cell from a hash of its
                            // position and tile, so the dither pattern is the same on every
                            // rebuild.
                            if (((((hash >>> 16) ^ hash) * 73244475 & 0x7FFFFFFF) % 100) % 2 == 0) {
                                if (runStart != -1) {
                                    emitRunQuad(cellX, worldY, runStart, mx, runType, accumulation);
                                    runStart = -1;
                                }

                                continue;
                            }
                        }
                    }

                    float miniThreshold;

                    // The frozen-water threshold comes only from shore distance; accumulation
                    // affects it only through the 0.01 cut-off that leaves the mesh empty.
                    if (shallow) {
                        // Distance to the nearest dry shore, with rounded corners.
                        float cardDist = 16f;

                        if (anyShore) {
                            // Distance from the cell centre to the tile edge on that side, for
                            // example 0.5 for mx = 0.
                            if (shoreW) cardDist = Math.min(cardDist, mx + 0.5f);
                            if (shoreE) cardDist = Math.min(cardDist, 15 - mx + 0.5f);
                            if (shoreN) cardDist = Math.min(cardDist, my + 0.5f);
                            if (shoreS) cardDist = Math.min(cardDist, 15 - my + 0.5f);

                            // A diagonal shore counts only when neither adjacent side is shore,
                            // which rounds the outer corner.
                            if (shoreNW && !shoreW && !shoreN)
                                cardDist = Math.min(cardDist, (float)Math.hypot(mx + 0.5f, my + 0.5f));
                            if (shoreNE && !shoreE && !shoreN)
                                cardDist = Math.min(cardDist, (float)Math.hypot(15 - mx + 0.5f, my + 0.5f));
                            if (shoreSW && !shoreW && !shoreS)
                                cardDist = Math.min(cardDist, (float)Math.hypot(mx + 0.5f, 15 - my + 0.5f));
                            if (shoreSE && !shoreE && !shoreS)
                                cardDist = Math.min(cardDist, (float)Math.hypot(15 - mx + 0.5f, 15 - my + 0.5f));

                            if (shoreW && shoreN) {
                                float dx = mx + 0.5f, dy = my + 0.5f;
                                float d = (float)Math.hypot(dx, dy);
                                cardDist = Math.min(cardDist, d * 0.7f + Math.min(dx, dy) * 0.3f);
                            }
                            if (shoreE && shoreN) {
                                float dx = 15 - mx + 0.5f, dy = my + 0.5f;
                                float d = (float)Math.hypot(dx, dy);
                                cardDist = Math.min(cardDist, d * 0.7f + Math.min(dx, dy) * 0.3f);
                            }
                            if (shoreW && shoreS) {
                                float dx = mx + 0.5f, dy = 15 - my + 0.5f;
                                float d = (float)Math.hypot(dx, dy);
                                cardDist = Math.min(cardDist, d * 0.7f + Math.min(dx, dy) * 0.3f);
                            }
                            if (shoreE && shoreS) {
                                float dx = 15 - mx + 0.5f, dy = 15 - my + 0.5f;
                                float d = (float)Math.hypot(dx, dy);
                                cardDist = Math.min(cardDist, d * 0.7f + Math.min(dx, dy) * 0.3f);
                            }
                        }

                        // Noise-warped shore distance sets the threshold directly.
                        float warped = Interpolation.scaledOffset(noise, 0.5f, 1.8f, cardDist);
                        float shorePenalty;

                        // The penalty is 0 up to 1.2, rises linearly to 0.52 at 3.8 and stays
                        // there; warped 2.5 gives 0.52 * 1.3 / 2.6 = 0.26, so snow is densest next
                        // to the shore.
                        if (warped <= 1.2f) shorePenalty = 0f;
                        else if (warped <= 3.8f) shorePenalty = 0.52f * ((warped - 1.2f) / 2.6f);
                        else shorePenalty = 0.52f;

                        miniThreshold = shorePenalty;
                    } else {
                        // Threshold for dry tiles: the coverage threshold plus the larger of the
                        // bare-tile and obstacle penalties.
                        float repelPen = bf.computePenalty(mx, my, worldX, worldY);
                        miniThreshold = baseThreshold + repelPen;
                    }

                    if (noise >= miniThreshold) {
                        // Height above the threshold, scaled to 0..1; the 0.01 floor keeps a
                        // threshold of 1 or more from dividing by zero. For example, threshold 0.6
                        // and noise 0.7 give 0.1 / 0.4 = 0.25.
                        float depth01 = (noise - miniThreshold) / Math.max(0.01f, 1f - miniThreshold);
                        // Neighbour samples can cross into other tiles or leave the grid;
                        // sampleNoiseFast handles both.
                        float nNorth = sampleNoiseFast(gx, gy - 1);
                        float nSouth = sampleNoiseFast(gx, gy + 1);
                        float nWest = sampleNoiseFast(gx - 1, gy);
                        float nEast = sampleNoiseFast(gx + 1, gy);
                        // Neighbours are tested against this cell's threshold, not their own: a
                        // cell is a top edge when the cell above falls short, or the cell to the
                        // left does while the one below clears it, and bottom edges mirror this.
                        boolean topEdge = nNorth < miniThreshold
                                || nWest < miniThreshold && nSouth >= miniThreshold;
                        boolean bottomEdge = nSouth < miniThreshold
                                || nEast < miniThreshold && nNorth >= miniThreshold;
                        int t;

                        // Priority order: vegetation ring 5, top edge 1, bottom edge 4, thin snow
                        // 3 when depth is under 0.16, otherwise 2; emitRunQuad turns each type
                        // into a colour.
                        if (veg && largeVeg >= 0 && largeVeg < 5.6f) t = 5;
                        else if (topEdge) t = 1;
                        else if (bottomEdge) t = 4;
                        else if (depth01 < 0.16f) t = 3;
                        else t = 2;

                        // A run starts at the first snowy cell or when the type changes, after
                        // emitting the previous run, which ends at mx.
                        if (runStart == -1 || runType != t) {
                            if (runStart != -1)
                                emitRunQuad(cellX, worldY, runStart, mx, runType, accumulation);
                            runStart = mx;
                            runType = t;
                        }

                    } else if (runStart != -1) {
                        // A cell without snow closes the open run at mx.
                        emitRunQuad(cellX, worldY, runStart, mx, runType, accumulation);
                        runStart = -1;
                    }
                }

                if (runStart != -1) {
                    // Closes a run that reaches the end of the cell row at 16.
                    emitRunQuad(cellX, worldY, runStart, 16, runType, accumulation);
                }
            }
        }
    }

    /** Per-tile neighbour flags: which of the eight neighbours repel snow and which are
     *  solid obstacles. computePenalty turns them into a threshold penalty that thins
     *  snow near those neighbours, with rounded corners and a Perlin wobble on the edge. */
    public static class BoundaryFlags {
        /**
         * Set when the neighbour on that side would leave bare ground under isNonSnowBoundary;
         * hasRepel is true if any of the eight is set.
         */
        public boolean repelUp;
        public boolean repelDown;
        public boolean repelLeft;
        public boolean repelRight;
        public boolean repelUpLeft;
        public boolean repelUpRight;
        public boolean repelDownLeft;
        public boolean repelDownRight;
        public boolean hasRepel;

        /**
         * Set when the neighbour is a solid obstacle under isSolidObstacle; hasObstacle is true if
         * any of the eight is set.
         */
        public boolean obstUp;
        public boolean obstDown;
        public boolean obstLeft;
        public boolean obstRight;
        public boolean obstUpLeft;
        public boolean obstUpRight;
        public boolean obstDownLeft;
        public boolean obstDownRight;
        public boolean hasObstacle;

        /**
         * Reads the frozen-water state live instead of taking it as a parameter.
         */
        public void init(Level level, int i, int tx, int ty, int levelWidth, int levelHeight) {
            init(level, i, tx, ty, levelWidth, levelHeight, WeatherManager.isWaterFrozen());
        }

        public void init(Level level, int i, int tx, int ty, int levelWidth,
                  int levelHeight, boolean waterFrozen) {
            hasRepel = false;
            // Each neighbour is tested only inside the level bounds; without tx > 0, for example,
            // i - 1 at tx = 0 would be the last tile of the row above.
            repelLeft = tx > 0 && isNonSnowBoundary(level, i - 1, waterFrozen);
            if (repelLeft) hasRepel = true;
            repelRight = tx < levelWidth - 1 && isNonSnowBoundary(level, i + 1, waterFrozen);
            if (repelRight) hasRepel = true;
            repelUp = ty > 0 && isNonSnowBoundary(level, i - levelWidth, waterFrozen);
            if (repelUp) hasRepel = true;
            repelDown = ty < levelHeight - 1 && isNonSnowBoundary(level, i + levelWidth, waterFrozen);
            if (repelDown) hasRepel = true;
            repelUpLeft = tx > 0 && ty > 0 && isNonSnowBoundary(level, i - 1 - levelWidth, waterFrozen);
            if (repelUpLeft) hasRepel = true;
            repelUpRight = tx < levelWidth - 1 && ty > 0 && isNonSnowBoundary(level, i + 1 - levelWidth, waterFrozen);
            if (repelUpRight) hasRepel = true;
            repelDownLeft = tx > 0 && ty < levelHeight - 1 && isNonSnowBoundary(level, i - 1 + levelWidth, waterFrozen);
            if (repelDownLeft) hasRepel = true;
            repelDownRight = tx < levelWidth - 1 && ty < levelHeight - 1 && isNonSnowBoundary(level, i + 1 + levelWidth, waterFrozen);
            if (repelDownRight) hasRepel = true;

            hasObstacle = false;
            // Obstacle tests index level.map directly, which the same bounds tests keep in range.
            obstLeft = tx > 0 && isSolidObstacle(level.map[i - 1]);
            if (obstLeft) hasObstacle = true;
            obstRight = tx < levelWidth - 1 && isSolidObstacle(level.map[i + 1]);
            if (obstRight) hasObstacle = true;
            obstUp = ty > 0 && isSolidObstacle(level.map[i - levelWidth]);
            if (obstUp) hasObstacle = true;
            obstDown = ty < levelHeight - 1 && isSolidObstacle(level.map[i + levelWidth]);
            if (obstDown) hasObstacle = true;
            obstUpLeft = tx > 0 && ty > 0 && isSolidObstacle(level.map[i - 1 - levelWidth]);
            if (obstUpLeft) hasObstacle = true;
            obstUpRight = tx < levelWidth - 1 && ty > 0 && isSolidObstacle(level.map[i + 1 - levelWidth]);
            if (obstUpRight) hasObstacle = true;
            obstDownLeft = tx > 0 && ty < levelHeight - 1 && isSolidObstacle(level.map[i - 1 + levelWidth]);
            if (obstDownLeft) hasObstacle = true;
            obstDownRight = tx < levelWidth - 1 && ty < levelHeight - 1 && isSolidObstacle(level.map[i + 1 + levelWidth]);
            if (obstDownRight) hasObstacle = true;
        }

        /**
         * Returns the larger of two thresholds added by nearby bare tiles and obstacles, each
         * found by the distance from the cell centre to the nearest flagged side or corner, with
         * the same corner rules as the shore distance in buildRow.
         */
        public float computePenalty(int mx, int my, float worldX, float worldY) {
            float repelPenalty = 0f;
            if (hasRepel) {
                // 16 exceeds any distance inside a tile, so unflagged sides never win the minimum.
                float d = 16f;
                if (repelLeft) d = Math.min(d, mx + 0.5f);
                if (repelRight) d = Math.min(d, 15 - mx + 0.5f);
                if (repelUp) d = Math.min(d, my + 0.5f);
                if (repelDown) d = Math.min(d, 15 - my + 0.5f);
                if (repelUpLeft && !repelLeft && !repelUp)
                    d = Math.min(d, (float)Math.hypot(mx + 0.5f, my + 0.5f));
                if (repelUpRight && !repelRight && !repelUp)
                    d = Math.min(d, (float)Math.hypot(15 - mx + 0.5f, my + 0.5f));
                if (repelDownLeft && !repelLeft && !repelDown)
                    d = Math.min(d, (float)Math.hypot(mx + 0.5f, 15 - my + 0.5f));
                if (repelDownRight && !repelRight && !repelDown)
                    d = Math.min(d, (float)Math.hypot(15 - mx + 0.5f, 15 - my + 0.5f));
                if (repelLeft && repelUp) {
                    float dx = mx + 0.5f, dy = my + 0.5f;
                    float hyp = (float)Math.hypot(dx, dy);
                    d = Math.min(d, hyp * 0.7f + Math.min(dx, dy) * 0.3f);
                }
                if (repelRight && repelUp) {
                    float dx = 15 - mx + 0.5f, dy = my + 0.5f;
                    float hyp = (float)Math.hypot(dx, dy);
                    d = Math.min(d, hyp * 0.7f + Math.min(dx, dy) * 0.3f);
                }
                if (repelLeft && repelDown) {
                    float dx = mx + 0.5f, dy = 15 - my + 0.5f;
                    float hyp = (float)Math.hypot(dx, dy);
                    d = Math.min(d, hyp * 0.7f + Math.min(dx, dy) * 0.3f);
                }
                if (repelRight && repelDown) {
                    float dx = 15 - mx + 0.5f, dy = 15 - my + 0.5f;
                    float hyp = (float)Math.hypot(dx, dy);
                    d = Math.min(d, hyp * 0.7f + Math.min(dx, dy) * 0.3f);
                }
                // Cells at distance 6 or more skip the Perlin call; the rest get a wobbled
                // distance, and under radius 5 the penalty rises linearly to 0.7 at distance 0,
                // for example d = 2 with no wobble gives 0.6 * 0.7 = 0.42.
                if (d < 6f) {
                    // Perlin wobble keeps the edge irregular.
                    float wobbleTL = ProceduralNoise.perlin2D((offsetX() + worldX) * 0.22f, (offsetY() + worldY) * 0.22f) * 1.8f;
                    float wobbled = d + wobbleTL;
                    float radius = 5.0f;
                    if (wobbled < radius) {
                        float t = (radius - wobbled) / radius;
                        repelPenalty = t * 0.7f;
                    }
                }
            }

            // Solid obstacles thin the snow the same way, with a smaller radius.
            float obstPenalty = 0f;
            if (hasObstacle) {
                float d = 16f;
                if (obstLeft) d = Math.min(d, mx + 0.5f);
                if (obstRight) d = Math.min(d, 15 - mx + 0.5f);
                if (obstUp) d = Math.min(d, my + 0.5f);
                if (obstDown) d = Math.min(d, 15 - my + 0.5f);
                if (obstUpLeft && !obstLeft && !obstUp)
                    d = Math.min(d, (float)Math.hypot(mx + 0.5f, my + 0.5f));
                if (obstUpRight && !obstRight && !obstUp)
                    d = Math.min(d, (float)Math.hypot(15 - mx + 0.5f, my + 0.5f));
                if (obstDownLeft && !obstLeft && !obstDown)
                    d = Math.min(d, (float)Math.hypot(mx + 0.5f, 15 - my + 0.5f));
                if (obstDownRight && !obstRight && !obstDown)
                    d = Math.min(d, (float)Math.hypot(15 - mx + 0.5f, 15 - my + 0.5f));
                if (obstLeft && obstUp) {
                    float dx = mx + 0.5f, dy = my + 0.5f;
                    float hyp = (float)Math.hypot(dx, dy);
                    d = Math.min(d, hyp * 0.7f + Math.min(dx, dy) * 0.3f);
                }
                if (obstRight && obstUp) {
                    float dx = 15 - mx + 0.5f, dy = my + 0.5f;
                    float hyp = (float)Math.hypot(dx, dy);
                    d = Math.min(d, hyp * 0.7f + Math.min(dx, dy) * 0.3f);
                }
                if (obstLeft && obstDown) {
                    float dx = mx + 0.5f, dy = 15 - my + 0.5f;
                    float hyp = (float)Math.hypot(dx, dy);
                    d = Math.min(d, hyp * 0.7f + Math.min(dx, dy) * 0.3f);
                }
                if (obstRight && obstDown) {
                    float dx = 15 - mx + 0.5f, dy = 15 - my + 0.5f;
                    float hyp = (float)Math.hypot(dx, dy);
                    d = Math.min(d, hyp * 0.7f + Math.min(dx, dy) * 0.3f);
                }

                // Radius 4.2 and a maximum of 0.65: d = 1 with no wobble gives (3.2 / 4.2) * 0.65
                // ≈ 0.495.
                if (d < 5f) {
                    float wobble = ProceduralNoise.perlin2D((offsetX() + worldX) * 0.28f, (offsetY() + worldY) * 0.28f) * 1.8f;
                    float wobbled = d + wobble;
                    float radius = 4.2f;
                    if (wobbled < radius) obstPenalty = ((radius - wobbled) / radius) * 0.65f;
                }
            }

            // Taking the larger penalty instead of the sum keeps a cell near both kinds of
            // neighbour from being cleared twice as strongly.
            return Math.max(repelPenalty, obstPenalty);
        }
    }

    /**
     * Converts a run of cells [start, end) in one cell row into a one-unit-tall quad; a run from 3
     * to 9 in tile tx = 2 gives x = 32 + 3 = 35 and width 6.
     */
    private void emitRunQuad(float cellX, float y, int start, int end, int type, float acc) {
        float x = cellX + start * 16f / 16f;
        float w = (end - start) * 16f / 16f;
        float h = 16f / 16f;
        // Base alpha for the whole mesh, derived from accumulation through
        // LevelEffectCallback.clampedLinear.
        float base = LevelEffectCallback.clampedLinear(acc, 0.38f, 0.55f, 0.9f);
        float r, g, b, a;

        switch (type) {
            case 1:
                r = 1f; g = 1f; b = 1f;
                // Top edges are pure white and slightly more opaque than the base, capped at 0.96.
                a = Math.min(0.96f, base + 0.06f);
                break;

            case 4:
                r = 0.72f; g = 0.82f; b = 0.90f;
                // Bottom edges are tinted blue at 45% of the base alpha.
                a = base * 0.45f;
                break;

            case 3:
                r = 0.92f; g = 0.95f; b = 0.98f;
                a = base * 0.80f;
                break;

            case 5:
                r = 0.96f; g = 0.98f; b = 1.0f;
                // Vegetation rings take their alpha from accumulation directly, independent of the
                // base.
                a = LevelEffectCallback.clampedLinear(acc, 0.20f, 0.18f, 0.38f);
                break;

            default:
                r = 0.96f; g = 0.98f; b = 1.0f;
                a = base;
                break;
        }

        addQuad(x, y, w, h, r, g, b, a);
    }

    /**
     * The snapshot's offsets apply while it belongs to the current level; otherwise the last built
     * offsets are returned.
     */
    public static float offsetX() {
        NoiseSnapshot snap = cachedNoise;

        return snap != null && snap.level == Dungeon.level ? snap.offX : offX;
    }

    public static float offsetY() {
        NoiseSnapshot snap = cachedNoise;

        return snap != null && snap.level == Dungeon.level ? snap.offY : offY;
    }

    /**
     * Hashes the seed and keeps its low 14 bits, 0 to 16383, times 1.3, so offsets range from 0 to
     * about 21297.9; seedOffsetY takes bits 20 to 33 instead.
     */
    private static float seedOffsetX(long seed) {
        long hashed = seed * 0x9E3779B97F4A7C15L;
        hashed ^= (hashed >>> 31);

        return (hashed & 0x3FFFL) * 1.3f;
    }

    private static float seedOffsetY(long seed) {
        long hashed = seed * 0x9E3779B97F4A7C15L;
        hashed ^= (hashed >>> 31);

        return ((hashed >>> 20) & 0x3FFFL) * 1.3f;
    }

    /** @return {@code true} if the mesh was marked dirty, clearing the mark. */
    public boolean consumeDirty() {
        if (dirty) {
            dirty = false;
            return true;
        }

        return false;
    }

    /** Returns whether an incremental rebuild is in progress. */
    public boolean isRebuildingIncrementally() {
        return stagingInProgress;
    }

    /** Marks the snow mesh as invalidated without immediately rebuilding it. */
    public void markDirty() {
        // draw picks this up on its next call and schedules an incremental rebuild, unless one is
        // already running, in which case the mark waits.
        dirty = true;
    }

    @Override
    public void destroy() {
        // Deletes the GPU vertex buffer and drops both CPU buffers; staging is stopped so no later
        // commit can run.
        super.destroy();

        if (vbo != null) {
            vbo.delete();
            vbo = null;
        }

        vertices = null;
        quadCount = 0;

        stagingInProgress = false;
        stagingVertices = null;
        stagingQuadCount = 0;
    }

    @Override
    public void draw() {
        if (!visible) return;

        Level level = Dungeon.level;
        int levelWidth = level != null ? level.width() : 0;
        int levelHeight = level != null ? level.height() : 0;
        // Any change of level object or tile size makes the built row indices meaningless, so it
        // forces a full rebuild.
        boolean levelChanged = builtLevel != Dungeon.level || builtWidth != levelWidth || builtHeight != levelHeight;

        if (levelChanged) {
            dirty = false;
            // Synchronous so the first frame on a new level already has a complete mesh.
            rebuildLevelMesh(targetAccumulation);
        } else if (dirty || builtAccumulation != targetAccumulation) {
            // Don't restart a staging build that is still running.
            if (!stagingInProgress) {
                dirty = false;
                scheduleRebuild(targetAccumulation);
            }
        }

        if (quadCount <= 0) return;
        // Created on the first draw that has quads, from the current live buffer.
        if (vbo == null) vbo = new Vertexbuffer(vertices);

        Camera cam = Camera.main != null ? Camera.main : camera();
        if (cam == null) return;

        // One extra row above and below the view: scroll 100 with a height of 240 gives rows 5 to
        // 23, capped at the last built row.
        int startRow = Math.max(0, (int)Math.floor(cam.scroll.y / 16f) - 1);
        int endRow = Math.min(builtHeight - 1, (int)Math.ceil((cam.scroll.y + cam.height) / 16f) + 1);
        if (startRow > endRow || rowStartQuad == null) return;

        // Because rows are stored in order, rows startRow to endRow form one block starting at
        // rowStartQuad[startRow].
        int quadOffset = rowStartQuad[startRow];
        int visibleQuads = rowEndQuad[endRow] - quadOffset;
        if (visibleQuads <= 0) return;

        SnowScript shader = SnowScript.get();
        shader.camera(cam);
        // An identity model matrix, since the vertices are already in level world units.
        Matrix.setIdentity(matrix);
        shader.uModel.valueM4(matrix);
        // Passes the Visual's colour multipliers with zero additive colour.
        shader.lighting(rm, gm, bm, am, 0f, 0f, 0f, 0f);

        Blending.enable();
        Blending.setNormalMode();
        shader.drawQuadSet(vbo, visibleQuads, quadOffset);
    }

    @Override
    public boolean isVisible() {
        // Reports only the visible flag; culling is done per row in draw.
        return visible;
    }

}
