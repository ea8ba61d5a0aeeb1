/*
 * Builds and draws a per-pixel hail overlay for the current dungeon level. prepareFields marks
 * which tiles can hold hail and sets noise thresholds from the intensity. buildRow then turns each
 * marked 16x16 tile into ice and frost masks, drops thin ice, and emits one quad per horizontal
 * run. A full rebuild writes the live buffer directly, while scheduleRebuild followed by repeated
 * stepIncrementalRebuild calls fills a staging buffer a few rows at a time and swaps it in only
 * once every row is done. draw starts rebuilds when the level, its size, the intensity or the
 * dirty flag changes, and draws only the rows the camera covers.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Ground hail layer.
 *
 * Uses the same quantized low-fraction noise thresholds as [SnowGroundVisual]
 * to build per-pixel ice and frost masks for each tile, which are emitted as
 * horizontal run quads.
 *
 * Run types and their colours:
 *  - 1: ice pixel with no ice above it
 *  - 2: ice pixel with ice above it
 *  - 4: frost pocket
 */
public class HailGroundVisual extends Visual {

    /** Pixels per tile. */
    private static final float CELL = 16f;
    /**
     * Multiplying by this converts a pixel coordinate to a tile coordinate, e.g. 40 * (1/16) =
     * 2.5.
     */
    private static final float CELL_INV = 1f / CELL;

    // Main VBO mesh. Always contains the most recently completed build until an
    // incremental rebuild swaps in a fresh staging buffer.
    // Each quad takes 32 floats (128 bytes).
    private int quadCount = 0;
    /**
     * Created lazily in draw from the current vertices buffer, and refreshed with updateVertices
     * after each completed build; destroy deletes it.
     */
    private Vertexbuffer vbo;
    private FloatBuffer vertices;
    /**
     * Capacity of vertices in quads, so its byte size is maxQuads * 128; ensureCapacity grows it
     * and the staging swap exchanges it with stagingMaxQuads.
     */
    private int maxQuads = 16384;

    // Staging mesh for budgeted rebuilds. It becomes live only after all rows are done.
    private FloatBuffer stagingVertices;
    /**
     * Per-row quad ranges: rowStartQuad[y] to rowEndQuad[y] is the half-open slice of quads
     * emitted for tile row y, which lets draw submit any run of visible rows as one contiguous
     * range. The staging pair holds the same ranges for the staging mesh.
     */
    private int[] stagingRowStart;
    private int[] stagingRowEnd;
    private int[] rowStartQuad;
    private int[] rowEndQuad;
    private int stagingQuadCount = 0;
    private int stagingMaxQuads = 16384;
    /**
     * While true, draw does not schedule another rebuild, and stepIncrementalRebuild keeps adding
     * rows.
     */
    private boolean stagingInProgress = false;
    private int stagingNextRow = 0;
    /**
     * Snapshot of the level and its size at scheduling time; if Dungeon.level no longer matches,
     * the staging build is dropped and the live mesh stays.
     */
    private Level stagingLevel = null;
    private int stagingWidth = 0, stagingHeight = 0;
    private float stagingIntensity = 0f;

    private int groundW, groundH;
    /**
     * Points at cachedGroundField during a build (1 for hail tiles, 0 otherwise) and is nulled
     * afterwards, which makes groundFactor return 1.
     */
    private float[] groundField;
    private float[] cachedGroundField;
    /**
     * Reused between builds and reallocated only when the level has more cells; buildRow skips any
     * tile whose entry is false.
     */
    private boolean[] cachedHailGround;

    /**
     * baseCover is the intensity-derived coverage; the two thresholds are precomputed from it for
     * tiles whose ground factor is exactly 1.
     */
    private float baseCover;
    private float curIceThreshold;
    private float curFrostThreshold;

    /** Noise cache and sampling context for the current build. */
    private float[] curNoise;
    private int curNoiseW;
    private int curNoiseH;
    /**
     * True while the tile being built has hail ground on all eight neighbours, so neighbour pixels
     * can use curIceThreshold without blending the ground field.
     */
    private boolean fastCell;

    /**
     * Scratch masks for one 16x16 tile, indexed [py][px] and overwritten for every tile; none of
     * them keeps data between tiles.
     */
    private final boolean[][] rawIce = new boolean[16][16];
    private final boolean[][] cleanIce = new boolean[16][16];
    private final boolean[][] frostIce = new boolean[16][16];

    public float targetIntensity = 0.5f;
    /**
     * Alpha multiplier for drawing; at 0.005 or below draw skips the GL work entirely.
     */
    public float fade = 1f;

    private float builtIntensity = -1f;
    private int builtWidth = 0, builtHeight = 0;
    private Level builtLevel = null;
    /**
     * Volatile so markDirty may be called from another thread; draw and the rebuild methods clear
     * it when they start a build.
     */
    private volatile boolean dirty = true;
    /**
     * Chooses whether addQuad and ensureCapacity work on stagingVertices or on vertices.
     */
    private boolean writingStaging = false;

    private final float[] matrix = new float[16];

    /**
     * Starts with room for 16384 quads, i.e. 16384 * 128 bytes = 2 MiB of direct memory.
     */
    public HailGroundVisual() {
        super(0, 0, 0, 0);
        vertices = BufferUtils2.toFloatBuffer(
                ByteBuffer.allocateDirect(maxQuads * 128));
    }

    /**
     * Writes one axis-aligned quad as four vertices in the order (x,y), (x+w,y), (x+w,y+h),
     * (x,y+h), with texture corners (0,0), (1,0), (1,1), (0,1) and the same colour on each. Each
     * quad takes 32 floats, which is the unit used for buffer limits elsewhere.
     */
    private void addQuad(float x, float y, float w, float h,
                         float r, float g, float b, float a) {
        // Growing first matters: ensureCapacity may replace the target buffer, so the writes below
        // must read the field afterwards, not a reference taken earlier.
        ensureCapacity(1);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(writingStaging ? stagingVertices : vertices, x, y, 0f, 0f), r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(writingStaging ? stagingVertices : vertices, x + w, y, 1f, 0f), r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(writingStaging ? stagingVertices : vertices, x + w, y + h, 1f, 1f), r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(writingStaging ? stagingVertices : vertices, x, y + h, 0f, 1f), r, g, b, a);
        if (writingStaging) stagingQuadCount++; else quadCount++;
    }

    /**
     * Samples a per-tile field at pixel coordinates, treating each tile value as sitting at its
     * tile centre. For px = 24, fx = 1.5 - 0.5 = 1.0, so x0 = 1, tx = 0 and the result is column 1
     * exactly.
     */
    private float bilinear(float[] field, float px, float py) {
        float fx = px * CELL_INV - 0.5f;
        float fy = py * CELL_INV - 0.5f;
        // A cast truncates toward zero, so negative fx needs the extra decrement to act as a
        // floor: fx = -0.5 gives 0, then -1, with tx = 0.5.
        int x0 = (int) fx; if (fx < x0) x0--;
        int y0 = (int) fy; if (fy < y0) y0--;
        float tx = fx - x0;
        float ty = fy - y0;
        int x1 = x0 + 1, y1 = y0 + 1;
        // Indices are clamped after tx and ty are fixed, so past the map edge both samples fall on
        // the same edge tile and the blend returns its value unchanged.
        if (x0 < 0) x0 = 0; else if (x0 >= groundW) x0 = groundW - 1;
        if (x1 < 0) x1 = 0; else if (x1 >= groundW) x1 = groundW - 1;
        if (y0 < 0) y0 = 0; else if (y0 >= groundH) y0 = groundH - 1;
        if (y1 < 0) y1 = 0; else if (y1 >= groundH) y1 = groundH - 1;
        int i00 = y0 * groundW + x0;
        int i10 = y0 * groundW + x1;
        int i01 = y1 * groundW + x0;
        int i11 = y1 * groundW + x1;
        // The upper pair is combined through Interpolation.lerp and the lower pair inline as (i11
        // - i01) * tx + i01; the two are then weighted by 1 - ty and ty.
        return Interpolation.lerp(field[i10], field[i00], tx, field[i00]) * (1f - ty)
                + ((field[i11] - field[i01]) * tx + field[i01]) * ty;
    }

    /**
     * Reads one tile value, clamping out-of-range coordinates to the nearest edge tile, so off-map
     * neighbours repeat the border.
     */
    private float fieldAt(float[] field, int x, int y) {
        if (x < 0) x = 0; else if (x >= groundW) x = groundW - 1;
        if (y < 0) y = 0; else if (y >= groundH) y = groundH - 1;
        return field[y * groundW + x];
    }

    /**
     * Decides whether a single cell can hold hail. A fixed set of tile codes and any water cell
     * are rejected first. Another set of tile codes and any cell marked in hazardCore are
     * accepted. Any other tile needs bit 1 set and bits 0x12 clear in Terrain.flags. Tiles outside
     * the flags table are rejected rather than read out of bounds.
     */
    private static boolean isHailGroundFast(Level level, int cell, boolean[] hazardCore) {
        int tile = level.map[cell];
        if (tile == 5 || tile == 6
                || tile == 10 || tile == 31
                || tile == 0 || tile == 9 || tile == 29) {
            return false;
        }
        if (level.water != null && level.water[cell]) {
            return false;
        }
        boolean stairs = tile == 7 || tile == 37
                || tile == 8
                || tile == 22
                || tile == 21;
        if ((tile == 18 || tile == 17 || tile == 19) || stairs) {
            return true;
        }
        // The length check lets a shorter or null mask simply not apply to the remaining cells.
        if (hazardCore != null && cell < hazardCore.length && hazardCore[cell]) {
            return true;
        }
        if (tile >= Terrain.flags.length) {
            return false;
        }
        int f = Terrain.flags[tile];
        return (f & 1) != 0 && (f & 0x12) == 0;
    }

    /**
     * Returns true at most once per markDirty call and clears the flag, so a caller can poll it
     * without handling the same change twice.
     */
    public boolean consumeDirty() {
        if (!dirty) return false;
        dirty = false;
        return true;
    }

    public void markDirty() {
        dirty = true;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public Camera camera() {
        // Falls back to the inherited camera when no main camera exists.
        return Camera.main != null ? Camera.main : super.camera();
    }

    @Override
    public void draw() {
        if (!visible) return;

        int w = Dungeon.level != null ? Dungeon.level.width() : 0;
        int h = Dungeon.level != null ? Dungeon.level.height() : 0;

        // A new level or a resized one needs a synchronous build, since the old per-row ranges no
        // longer match the map. Intensity or dirty changes go through the budgeted path.
        if (builtLevel != Dungeon.level || builtWidth != w || builtHeight != h) {
            dirty = false;
            rebuildLevelMesh(targetIntensity);
        } else if (dirty || builtIntensity != targetIntensity) {
            // While staging is running, dirty is left set, so one more rebuild is scheduled after
            // the current one is swapped in.
            if (!stagingInProgress) {
                dirty = false;
                scheduleRebuild(targetIntensity);
            }
        }

        if (quadCount <= 0 || fade <= 0.005f) return;

        if (vbo == null) {
            vbo = new Vertexbuffer(vertices);
        }

        Camera cam = camera();
        if (cam == null) return;
        // Row culling with one spare row on each side. For scroll.y = 40 and height = 100:
        // startRow = floor(2.5) - 1 = 1, endRow = ceil(8.75) + 1 = 10, then clamped to builtHeight
        // - 1.
        int startRow = Math.max(0, (int) Math.floor(cam.scroll.y * CELL_INV) - 1);
        int endRow = Math.min(builtHeight - 1,
                (int) Math.ceil((cam.scroll.y + cam.height) * CELL_INV) + 1);
        if (startRow > endRow || rowStartQuad == null) return;

        // Rows are emitted in order, so the visible rows occupy one contiguous quad range from the
        // start of startRow to the end of endRow.
        int startQuad = rowStartQuad[startRow];
        int count = rowEndQuad[endRow] - startQuad;
        if (count <= 0) return;

        SnowScript shader = SnowScript.get();
        shader.camera(cam);
        Matrix.setIdentity(matrix);
        shader.uModel.valueM4(matrix);
        // The alpha term is multiplied by fade, and the remaining four arguments are zero.
        shader.lighting(rm, gm, bm, am * fade, 0f, 0f, 0f, 0f);
        Blending.enable();
        Blending.setNormalMode();
        shader.drawQuadSet(vbo, count, startQuad);
    }

    /**
     * Builds the whole mesh synchronously into the live buffer. Any staging build in progress is
     * abandoned first, so it cannot swap in data built for different settings later.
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

        // clear resets position to 0 and limit to capacity so quads are appended from the start;
        // the limit is trimmed to the used part once the loop ends.
        vertices.clear();
        quadCount = 0;
        prepareFields(level, intensity);

        int w = builtWidth;
        int h = builtHeight;
        // Row arrays are only reallocated when too short, so they may be longer than the current
        // height; entries past builtHeight are never read because draw clamps endRow.
        if (rowStartQuad == null || rowStartQuad.length < h) {
            rowStartQuad = new int[h];
            rowEndQuad = new int[h];
        }

        writingStaging = false;
        for (int bcy = 0; bcy < h; bcy++) {
            rowStartQuad[bcy] = quadCount;
            buildRow(bcy, w);
            rowEndQuad[bcy] = quadCount;
        }

        // Dropping the field and noise references after the build makes any later groundFactor
        // call treat the ground as full.
        groundField = null;
        curNoise = null;
        fastCell = false;

        // 32 floats per quad, so limit marks exactly the filled data for the upload.
        vertices.limit(quadCount * 32);
        vertices.position(0);
        if (vbo != null && quadCount > 0) {
            vbo.updateVertices(vertices);
        }
    }

    /**
     * Prepares a budgeted rebuild and returns without building any row. stepIncrementalRebuild
     * must then be called repeatedly, and the live mesh stays visible until the last row is done.
     * prepareFields runs now, so its fields must not be rebuilt in between.
     */
    public void scheduleRebuild(float intensity) {
        Level level = Dungeon.level;
        if (level == null) return;
        dirty = false;
        targetIntensity = intensity;
        prepareFields(level, intensity);

        int h = level.height();
        if (stagingVertices == null) {
            // The staging buffer starts no smaller than the live one, so a rebuild of similar size
            // needs no growth.
            stagingMaxQuads = Math.max(16384, maxQuads);
            stagingVertices = BufferUtils2.toFloatBuffer(
                    ByteBuffer.allocateDirect(stagingMaxQuads * 128));
        }
        stagingVertices.clear();
        stagingQuadCount = 0;
        if (stagingRowStart == null || stagingRowStart.length < h) {
            stagingRowStart = new int[h];
            stagingRowEnd = new int[h];
        }
        stagingLevel = level;
        stagingWidth = level.width();
        stagingHeight = h;
        stagingIntensity = intensity;
        stagingNextRow = 0;
        stagingInProgress = true;
    }

    /**
     * Builds staging rows until the nanos budget runs out, always at least two per call so
     * progress is made even with a tiny budget. For a 32-row level and two rows per call, 16 calls
     * complete it.
     */
    public void stepIncrementalRebuild(long nanos) {
        if (!stagingInProgress) return;
        Level level = Dungeon.level;
        if (level == null || level != stagingLevel
                || level.width() != stagingWidth || level.height() != stagingHeight) {
            stagingInProgress = false;
            return;
        }

        writingStaging = true;
        long start = System.nanoTime();
        int rowsThisFrame = 0;
        try {
            // Always build at least two rows, then continue while within the time budget.
            while (stagingNextRow < stagingHeight) {
                int bcy = stagingNextRow;
                stagingRowStart[bcy] = stagingQuadCount;
                buildRow(bcy, stagingWidth);
                stagingRowEnd[bcy] = stagingQuadCount;
                stagingNextRow++;
                rowsThisFrame++;
                if (rowsThisFrame >= 2 && System.nanoTime() - start >= nanos) break;
            }
        } finally {
            writingStaging = false;
            fastCell = false;
        }

        // When all rows exist, buffers, capacities and row arrays are swapped rather than copied;
        // the old live buffer becomes the next staging buffer.
        if (stagingNextRow >= stagingHeight) {
            stagingVertices.limit(stagingQuadCount * 32);
            stagingVertices.position(0);

            FloatBuffer tmpV = vertices;
            vertices = stagingVertices;
            stagingVertices = tmpV;

            int tmpMax = maxQuads;
            maxQuads = stagingMaxQuads;
            stagingMaxQuads = tmpMax;

            int[] tmpS = rowStartQuad;
            rowStartQuad = stagingRowStart;
            stagingRowStart = tmpS;
            int[] tmpE = rowEndQuad;
            rowEndQuad = stagingRowEnd;
            stagingRowEnd = tmpE;

            quadCount = stagingQuadCount;
            builtLevel = stagingLevel;
            builtWidth = stagingWidth;
            builtHeight = stagingHeight;
            builtIntensity = stagingIntensity;
            stagingInProgress = false;

            groundField = null;
            curNoise = null;
            // The VBO is updated only if draw has already created it; otherwise draw creates it
            // from the swapped-in buffer.
            if (vbo != null && quadCount > 0) {
                vbo.updateVertices(vertices);
            }
        }
    }

    @Override
    public void destroy() {
        // Deleting the VBO and dropping the buffers ends the visual; it is not rebuilt after this.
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

    /**
     * Grows whichever buffer writingStaging selects, at least doubling it and always adding 2048
     * quads of headroom. With maxQuads = 16384, quadCount = 16384 and one quad needed: max(32768,
     * 16385 + 2048) = 32768. Written quads are copied into the new buffer, so nothing emitted so
     * far is lost.
     */
    private void ensureCapacity(int quadsNeeded) {
        if (writingStaging) {
            if (stagingVertices == null) {
                stagingMaxQuads = Math.max(16384, maxQuads);
                stagingVertices = BufferUtils2.toFloatBuffer(
                        ByteBuffer.allocateDirect(stagingMaxQuads * 128));
            }
            if (stagingQuadCount + quadsNeeded > stagingMaxQuads) {
                int newMax = Math.max(stagingMaxQuads * 2, stagingQuadCount + quadsNeeded + 2048);
                FloatBuffer newBuf = BufferUtils2.toFloatBuffer(
                        ByteBuffer.allocateDirect(newMax * 128));
                stagingVertices.position(0);
                // position and limit frame exactly the written floats before copying; newBuf keeps
                // its position after them, so appending continues where it left off.
                stagingVertices.limit(stagingQuadCount * 32);
                newBuf.put(stagingVertices);
                stagingVertices = newBuf;
                stagingMaxQuads = newMax;
            }
            return;
        }

        if (quadCount + quadsNeeded > maxQuads) {
            int newMax = Math.max(maxQuads * 2, quadCount + quadsNeeded + 2048);
            FloatBuffer newBuf = BufferUtils2.toFloatBuffer(
                    ByteBuffer.allocateDirect(newMax * 128));
            if (vertices != null) {
                vertices.position(0);
                vertices.limit(quadCount * 32);
                newBuf.put(vertices);
            }
            vertices = newBuf;
            maxQuads = newMax;
        }
    }

    /**
     * Fills the ground mask and field for every cell, derives the coverage thresholds, and binds
     * the per-pixel noise cache, which is lw*16 by lh*16 values, one per pixel.
     */
    private void prepareFields(Level level, float intensity) {
        SnowGroundVisual.ensureNoiseCache(level);
        int lw = level.width();
        int lh = level.height();
        int lLen = level.length();
        groundW = lw;
        groundH = lh;

        if (cachedGroundField == null || cachedGroundField.length < lLen) {
            cachedGroundField = new float[lLen];
            cachedHailGround = new boolean[lLen];
        }
        groundField = cachedGroundField;
        boolean[] hazardCore = WeatherSurfaces.groundUnderMask(level);
        for (int i = 0; i < lLen; i++) {
            cachedHailGround[i] = isHailGroundFast(level, i, hazardCore);
            groundField[i] = cachedHailGround[i] ? 1f : 0f;
        }

        // Intensity is clamped to [0.10, 1], so baseCover stays in [0.234, 0.36]; intensity 0.5
        // gives 0.5 * 0.14 + 0.22 = 0.29, and the frost threshold uses 0.35.
        float safeIntensity = Math.max(0.10f, Math.min(1f, intensity));
        baseCover = safeIntensity * 0.14f + 0.22f;
        curIceThreshold = SnowGroundVisual.lowFractionThreshold(baseCover);
        curFrostThreshold = SnowGroundVisual.lowFractionThreshold(baseCover + 0.06f);

        curNoise = SnowGroundVisual.noiseCacheRef(level);
        curNoiseW = lw * 16;
        curNoiseH = lh * 16;
    }

    /**
     * Emits all quads for one tile row. Each hail tile goes through three passes over its 16x16
     * pixels: threshold the noise into ice and frost masks, keep only ice with at least two ice
     * neighbours, then merge each pixel row into same-type runs.
     */
    private void buildRow(int bcy, int bw) {
        int cellY0 = bcy * 16;
        float oy = cellY0;
        for (int bcx = 0; bcx < bw; bcx++) {
            int cellIdx = bcy * bw + bcx;
            if (!cachedHailGround[cellIdx]) continue;

            int cellX0 = bcx * 16;
            float ox = cellX0;
            fastCell = isSimpleNeighbourhood(bcx, bcy);

            // On the fast path the ground factor is 1 everywhere, so the precomputed thresholds
            // apply without sampling the ground field.
            if (fastCell) {
                for (int py = 0; py < 16; py++) {
                    int sy = cellY0 + py;
                    for (int px = 0; px < 16; px++) {
                        int sx = cellX0 + px;
                        float n = sampleNoiseFast(sx, sy);
                        rawIce[py][px] = n < curIceThreshold;
                        frostIce[py][px] = n < curFrostThreshold;
                    }
                }
            } else {
                for (int py = 0; py < 16; py++) {
                    int sy = cellY0 + py;
                    float my = oy + py;
                    for (int px = 0; px < 16; px++) {
                        int sx = cellX0 + px;
                        float mx = ox + px;
                        float g = groundFactor(mx, my);
                        float local = baseCover * g;
                        // Near non-hail ground the coverage shrinks with the ground factor, and
                        // once local is 0.01 or less the pixel is left bare.
                        if (local <= 0.01f) {
                            rawIce[py][px] = false;
                            frostIce[py][px] = false;
                        } else {
                            float n = sampleNoiseFast(sx, sy);
                            if (g >= 1f) {
                                rawIce[py][px] = n < curIceThreshold;
                                frostIce[py][px] = n < curFrostThreshold;
                            } else {
                                rawIce[py][px] = n < SnowGroundVisual.lowFractionThreshold(local);
                                frostIce[py][px] = n < SnowGroundVisual.lowFractionThreshold(local + g * 0.06f);
                            }
                        }
                    }
                }
            }

            // Keep only ice pixels with at least two ice neighbours.
            for (int py = 0; py < 16; py++) {
                float my = oy + py;
                for (int px = 0; px < 16; px++) {
                    if (!rawIce[py][px]) {
                        cleanIce[py][px] = false;
                        continue;
                    }
                    int n = 0;
                    // Edge pixels look across into the neighbouring tile through isIcePixel, which
                    // tests the thresholded noise there; that value is not passed through this
                    // neighbour filter.
                    if (py > 0 ? rawIce[py - 1][px] : isIcePixel(ox + px, my - 1f)) n++;
                    if (py < 15 ? rawIce[py + 1][px] : isIcePixel(ox + px, my + 1f)) n++;
                    if (px > 0 ? rawIce[py][px - 1] : isIcePixel(ox + px - 1f, my)) n++;
                    if (px < 15 ? rawIce[py][px + 1] : isIcePixel(ox + px + 1f, my)) n++;
                    cleanIce[py][px] = n >= 2;
                }
            }

            // Merge horizontal runs of the same type into one quad each.
            for (int py = 0; py < 16; py++) {
                float py0 = oy + py * 1f;
                int runType = 0;
                int runStart = -1;
                for (int px = 0; px < 16; px++) {
                    int type;
                    if (cleanIce[py][px]) {
                        // Type 2 marks ice with ice directly above it. On the top pixel row, the
                        // pixel above comes from the tile above via isIcePixel.
                        boolean above = py > 0 ? cleanIce[py - 1][px] : isIcePixel(ox + px * 1f, py0 - 1f);
                        type = above ? 2 : 1;
                    } else if (frostIce[py][px]) {
                        type = 4;
                    } else {
                        type = 0;
                    }

                    // A run closes when the type changes. For types 0,1,1,2,2,2 followed by ten
                    // 0s, this emits a 2-wide type 1 quad at px 1 and a 3-wide type 2 quad at px
                    // 3; type 0 runs are dropped by emitRunQuad.
                    if (runStart == -1 || runType != type) {
                        if (runStart != -1) emitRunQuad(ox, py0, runStart, px, runType);
                        runStart = px;
                        runType = type;
                    }
                }
                // Closes the last run at px 16, the tile's right edge.
                if (runStart != -1) emitRunQuad(ox, py0, runStart, 16, runType);
            }
        }
    }

    /**
     * Emits one 1-pixel-tall quad covering pixels px0 to px1 - 1 in the run's colour; empty runs
     * and type 0 produce nothing.
     */
    private void emitRunQuad(float ox, float py, int px0, int px1, int type) {
        if (px0 >= px1 || type == 0) return;
        float x = ox + px0 * 1f;
        float width = (px1 - px0) * 1f;
        float r, g2, b, a;
        switch (type) {
            case 2:
                r = 0.65f; g2 = 0.82f; b = 0.95f; a = 0.42f;
                break;
            case 1:
                r = 0.92f; g2 = 0.96f; b = 1.00f; a = 0.45f;
                break;
            case 4:
                r = 0.32f; g2 = 0.48f; b = 0.62f; a = 0.22f;
                break;
            default:
                return;
        }
        addQuad(x, py, width, 1f, r, g2, b, a);
    }

    /**
     * True only when this tile and all eight neighbours have field value 1; off-map neighbours
     * repeat the border tile through fieldAt's clamping.
     */
    private boolean isSimpleNeighbourhood(int tx, int ty) {
        for (int oy = -1; oy <= 1; oy++) {
            for (int ox = -1; ox <= 1; ox++) {
                float f = fieldAt(groundField, tx + ox, ty + oy);
                if (f < 1f) return false;
            }
        }
        return true;
    }

    /**
     * Maps the blended ground field to a 0..1 coverage factor. Values of 0.999 or more count as
     * full ground. Otherwise f is remapped so 0.15 becomes 0 and 1 becomes 1, e.g. f = 0.5 gives t
     * = 0.35 / 0.85 ≈ 0.41, and the result is shaped by Interpolation.smoothStep.
     */
    private float groundFactor(float mx, float my) {
        if (groundField == null) return 1f;
        float f = bilinear(groundField, mx, my);
        if (f >= 0.999f) return 1f;
        float t = Math.max(0f, Math.min(1f, (f - 0.15f) / 0.85f));
        return Interpolation.smoothStep(t, 2, 3, t * t);
    }

    /**
     * Reads the per-pixel cache, and falls back to SnowGroundVisual.sampleSnowNoise when no cache
     * is bound or the pixel lies off the map.
     */
    private float sampleNoiseFast(int mx, int my) {
        if (curNoise == null || mx < 0 || mx >= curNoiseW || my < 0 || my >= curNoiseH) {
            return SnowGroundVisual.sampleSnowNoise(mx, my);
        }
        return curNoise[my * curNoiseW + mx];
    }

    /**
     * Applies the same threshold test as the mask pass to a pixel outside the current tile, so
     * neighbour checks match how the neighbouring tile builds its own raw ice.
     */
    private boolean isIcePixel(float mx, float my) {
        if (fastCell) {
            return sampleNoiseFast((int) mx, (int) my) < curIceThreshold;
        }
        float g = groundFactor(mx, my);
        float local = baseCover * g;
        if (local <= 0.01f) return false;
        return sampleNoiseFast((int) mx, (int) my) < SnowGroundVisual.lowFractionThreshold(local);
    }
}
