/*
 * Draws a frozen-water overlay once snow accumulation reaches 0.98. rebuildLevelMesh scans each
 * cell whose terrain is water or whose level water flag is set. It splits the cell's 16×16 pixels
 * into one-pixel-high runs of equal shade, either noise bands or, on some cells, a crack line and
 * its shadow, and packs one coloured quad per run into a growable direct float buffer. Quads are
 * written in tile-row order, with rowStartQuad/rowEndQuad recording each row's range, so draw
 * renders only the rows the camera sees. The mesh is rebuilt when marked dirty, when accumulation
 * is set at the threshold, or when the level or its size changes.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class SnowIceVisual extends Visual {
    private Level builtLevel;
    private FloatBuffer vertices;
    private Vertexbuffer vbo;
    private int quadCount = 0;
    /**
     * Capacity in quads; each quad takes 32 floats, so the constructor allocates 16384 × 32 × 4 =
     * 2,097,152 bytes, and ensureCapacity raises it.
     */
    private int maxQuads = 256 * 64;
    private float accumulation = 0;
    /**
     * Starts true so the first draw at the threshold builds the mesh.
     */
    private volatile boolean dirty = true;
    
    private int builtWidth, builtHeight;

    /**
     * Reused each draw as an identity model matrix, so quad positions, in level pixels at 16 per
     * tile, reach the camera transform unchanged.
     */
    private final float[] matrix = new float[16];

    public SnowIceVisual() {
        super(0, 0, 0, 0);
        vertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(maxQuads * 32 * 4));
    }
    
    @Override
    public Camera camera() {
        Camera cam = Camera.main;
        return cam == null ? super.camera() : cam;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Frees the GPU buffer and drops the vertex data; draw then returns at its null check.
        if (vbo != null) {
            vbo.delete();
            vbo = null;
        }
        vertices = null;
        quadCount = 0;
    }

    @Override
    public void draw() {
        if (!visible || accumulation < 0.98f) return;
        if (vertices == null) return;

        Level level = Dungeon.level;
        int width = level != null ? level.width() : 0;
        int height = level != null ? level.height() : 0;
        // Rebuilds when flagged or when the level object or its dimensions differ from those the
        // mesh was built for.
        if (dirty || builtLevel != Dungeon.level || builtWidth != width || builtHeight != height) {
            dirty = false;
            rebuildLevelMesh();
        }
        
        if (quadCount <= 0) return;

        // Created on first use from the already built buffer; later rebuilds refresh it through
        // updateVertices.
        if (vbo == null) {
            vbo = new Vertexbuffer(vertices);
        }

        Camera cam = camera();
        if (cam == null) return;

        // One extra row either side; e.g. scroll.y 100 and height 200 give rows floor(6.25)−1 = 5
        // to ceil(18.75)+1 = 20, clamped to the last built row.
        int startRow = Math.max(0, (int) Math.floor(cam.scroll.y / 16f) - 1);
        int endRow = Math.min(builtHeight - 1, (int) Math.ceil((cam.scroll.y + cam.height) / 16f) + 1);

        if (startRow <= endRow && rowStartQuad != null) {
            // Rows are contiguous in the buffer, so this counts quads from the first visible row's
            // start to the last visible row's end; it is zero when no water lies in view.
            int vCount = rowEndQuad[endRow] - rowStartQuad[startRow];
            if (vCount <= 0) return;

            SnowScript shader = SnowScript.get();
            shader.camera(cam);
            Matrix.setIdentity(matrix);
            shader.uModel.valueM4(matrix);
            shader.lighting(rm, gm, bm, am, 0f, 0f, 0f, 0f);

            Blending.enable();
            Blending.setNormalMode();

            shader.drawQuadSet(vbo, vCount, rowStartQuad[startRow]);
        }
    }
    
    @Override
    public boolean isVisible() {
        return visible;
    }

    public void markDirty() {
        dirty = true;
    }

    private void addQuad(float qx, float qy, float qw, float qh,
                         float r, float g, float b, float a) {
        // Grows the buffer before the four corners are written, since a full buffer cannot take
        // another 32 floats.
        ensureCapacity(1);
        float qx1 = qx + qw;
        float qy1 = qy + qh;
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, qx, qy, 0f, 0f), r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, qx1, qy, 1f, 0f), r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, qx1, qy1, 1f, 1f), r, g, b, a);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, qx, qy1, 0f, 1f), r, g, b, a);
        quadCount++;
    }

    public void setAccumulation(float accumulation) {
        this.accumulation = accumulation;
        dirty = true;
        // Below the threshold the mesh stays dirty, so draw rebuilds it once accumulation reaches
        // 0.98.
        if (this.accumulation >= 0.98f) {
            rebuildLevelMesh();
        }
    }
    
    /**
     * For each tile row, the first quad index and the index just past its last quad.
     */
    private int[] rowStartQuad;
    private int[] rowEndQuad;

    public void rebuildLevelMesh() {
        Level level = Dungeon.level;
        if (level == null) return;
        dirty = false;
        builtLevel = level;
        builtWidth = level.width();
        builtHeight = level.height();

        // Resets the position so the new quads overwrite the old ones from index 0.
        vertices.clear();
        quadCount = 0;

        int w = builtWidth;
        int h = builtHeight;
        level.length();
        float noiseScale = 1.5f;
        SnowGroundVisual.ensureNoiseCache(level);

        int[] maskA = new int[16];
        int[] maskB = new int[16];
        
        // Reallocated only when too short; a longer array from a bigger level is reused and only
        // its first h entries are read.
        if (rowStartQuad == null || rowStartQuad.length < h) {
            rowStartQuad = new int[h];
            rowEndQuad = new int[h];
        }

        for (int ty = 0; ty < h; ty++) {
            rowStartQuad[ty] = quadCount;
            for (int tx = 0; tx < w; tx++) {
                int cellIdx = ty * w + tx;
                if (level.map[cellIdx] != Terrain.WATER && (level.water == null || !level.water[cellIdx])) {
                    continue;
                }

                float cellPx = tx * 16f;
                float cellPy = ty * 16f;

                for(int i=0; i<16; i++) {
                    maskA[i] = 0;
                    maskB[i] = 0;
                }

                // About one water cell in five gets a crack; hash is never negative, so the
                // remainders stay in range.
                if ((hash(cellIdx, 101) % 5) == 0) {
                    int sx = (hash(cellIdx, 11) % 5) + 2;
                    int sy = (hash(cellIdx, 13) % 5) + 2;
                    int ex = (hash(cellIdx, 17) % 6) + 9;
                    int ey = (hash(cellIdx, 19) % 6) + 9;

                    // On half of the cracked cells the vertical ends are swapped, so the line runs
                    // upward instead of downward.
                    if ((hash(cellIdx, 23) % 2) == 0) {
                        sy = (hash(cellIdx, 13) % 6) + 9;
                        ey = (hash(cellIdx, 19) % 5) + 2;
                    }

                    int x = sx, y = sy;
                    int dx = Math.abs(ex - sx);
                    int sx_bre = sx < ex ? 1 : -1;
                    int dy = -Math.abs(ey - sy);
                    int sy_bre = sy < ey ? 1 : -1;
                    // Bresenham line walk: err tracks the error with dy negative, stepping x, y or
                    // both until the end point is reached.
                    int err = dx + dy;
                    while(true) {
                        if (x >= 0 && x < 16 && y >= 0 && y < 16) {
                            // maskA marks the crack pixels; maskB marks the pixel directly below
                            // each one, used as its shadow.
                            maskA[y] |= (1 << x);
                            if (y + 1 < 16) {
                                maskB[y + 1] |= (1 << x);
                            }
                        }
                        if (x == ex && y == ey) break;
                        int e2 = 2 * err;
                        if (e2 >= dy) { err += dy; x += sx_bre; }
                        if (e2 <= dx) { err += dx; y += sy_bre; }
                    }
                }

                // Each pixel row is split into runs of equal flags; e.g. flags 1,1,1,5,5,2… emit a
                // width-3 quad for flag 1 at x 0–3, then a run starting at 3 for flag 5.
                for (int sy = 0; sy < 16; sy++) {
                    float py = cellPy + sy * 1f;
                    int streakStart = -1;
                    int streakFlags = -1;
                    
                    for (int sx = 0; sx < 16; sx++) {
                        float px = cellPx + sx * 1f;
                        int rawTransition = (maskA[sy] & (1 << sx)) != 0 ? 1 : 0;
                        int shoulderTransition = ((maskB[sy] & (1 << sx)) != 0 && (rawTransition == 0)) ? 1 : 0;
                        
                        int currentFlags = 0;
                        if (rawTransition != 0) {
                            // A crack pixel wins over its shadow; the shadow only shows where no
                            // crack pixel sits on it.
                            currentFlags = 5;
                        } else if (shoulderTransition != 0) {
                            currentFlags = 4;
                        } else {
                            // Pixels off the crack get one of three shades from noise sampled at
                            // 1.5× scale with a 128-pixel offset.
                            float noise = SnowGroundVisual.sampleSnowNoise(px * noiseScale + 128f, py * noiseScale + 128f);
                            if (noise > 0.62f) {
                                currentFlags = 3;
                            } else if (noise > 0.38f) {
                                currentFlags = 2;
                            } else {
                                currentFlags = 1;
                            }
                        }
                        
                        if (streakStart == -1) {
                            streakStart = sx;
                            streakFlags = currentFlags;
                        } else {
                            if (streakFlags != currentFlags) {
                                emitRunQuad(cellPx, py, streakStart, sx, streakFlags);
                                streakStart = sx;
                                streakFlags = currentFlags;
                            }
                        }
                    }

                    // Closes the last run at the cell's right edge, x = 16.
                    if (streakStart != -1) {
                        emitRunQuad(cellPx, py, streakStart, 16, streakFlags);
                    }
                }
            }
            rowEndQuad[ty] = quadCount;
        }

        // The limit covers just the written floats, and position 0 readies the buffer for upload.
        vertices.limit(quadCount * 32);
        vertices.position(0);
        // With no vertex buffer yet, draw creates one from this buffer instead.
        if (vbo != null && quadCount > 0) {
            vbo.updateVertices(vertices);
        }
    }

    private void emitRunQuad(float cellPx, float py, int streakStart, int streakEnd, int streakFlags) {
        float startX = cellPx + streakStart * 1f;
        float width = (streakEnd - streakStart) * 1f;
        float height = 1f;
        
        // Skips empty runs and flag 0; unknown flags return from the default case.
        if (streakStart >= streakEnd || streakFlags == 0) return;

        float r, g, b, a;
        // Flags 1–3 are noise shades from dark to light, 4 is the darkest crack shadow and 5 the
        // brightest crack line.
        switch (streakFlags) {
            case 1:
                r = 0.22f; g = 0.32f; b = 0.40f; a = 0.92f; break;
            case 2:
                r = 0.28f; g = 0.39f; b = 0.48f; a = 0.90f; break;
            case 3:
                r = 0.36f; g = 0.49f; b = 0.59f; a = 0.88f; break;
            case 4:
                r = 0.11f; g = 0.16f; b = 0.22f; a = 0.88f; break;
            case 5:
                r = 0.58f; g = 0.72f; b = 0.82f; a = 0.84f; break;
            default:
                return;
        }

        addQuad(startX, py, width, height, r, g, b, a);
    }

    /**
     * Mixes the cell index with a salt into a value from 0 to 2^31−1, so each salt gives the same
     * result for a cell on every rebuild.
     */
    private static int hash(int x, int y) {
        long h = ((long)x * 1664525L + (long)y * 1013904223L) ^ 0x5DEECE66DL;
        h = (h ^ (h >>> 16)) * 0x45d9f3b;
        h = (h ^ (h >>> 15));
        return (int) (h & 0x7fffffff);
    }

    private void ensureCapacity(int extraQuads) {
        if (quadCount + extraQuads <= maxQuads) return;
        // Doubles capacity, or adds 2048 quads of headroom beyond the need if that is larger; the
        // written quads are copied into the new buffer.
        int newMax = Math.max(maxQuads * 2, quadCount + extraQuads + 2048);
        FloatBuffer newBuffer = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(newMax * 32 * 4));
        if (vertices != null) {
            vertices.position(0);
            vertices.limit(quadCount * 32);
            newBuffer.put(vertices);
        }
        vertices = newBuffer;
        maxQuads = newMax;
    }
}
