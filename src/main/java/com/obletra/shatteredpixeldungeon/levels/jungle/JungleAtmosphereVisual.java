/*
 * Draws two ambient overlays for jungle levels: shimmering water with ripples, and fireflies with
 * falling leaves. Each layer is a Visual that advances its clock and particle slots in update(),
 * then in draw() rebuilds its quad list from scratch and submits it in one drawQuadSet call
 * through SnowScript. Both read Dungeon.level and the camera on every frame and do nothing when
 * the level, the camera or an array they need is null. Particles live in parallel fixed-size
 * arrays indexed by slot, with an active flag, and free slots are reused.
 */
package com.obletra.shatteredpixeldungeon.levels.jungle;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import Easing2.Interpolation;

/**
 * Holds the two layer classes and the cell hash they share.
 */
public final class JungleAtmosphereVisual {

    // Integer hash of a cell position, used for stable per-cell variation
    private static int hash(int x, int y) {
        // Int multiplication wraps on overflow, and the xor-shifts fold high bits into low ones,
        // so masks such as n & 255 differ between neighbouring cells. The same (x, y) always gives
        // the same value, so per-cell offsets stay put from frame to frame.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return h ^ (h >>> 16);
    }

    /**
     * Animates visible water tiles with wave crests, sparkles and short-lived ripple rings.
     */
    public static final class WaterLayer extends Visual {
        /**
         * Caps the quads built per frame; addQuad silently drops any beyond this.
         */
        private static final int MAX_QUADS = 1200;
        private static final int VERTS_PER_QUAD = 4;
        private static final int MAX_RIPPLES = 24;

        /**
         * 8 floats per vertex and 4 vertices per quad make 32 floats per quad, so 1200 quads need
         * 38,400 floats.
         */
        private final float[] quadData = new float[MAX_QUADS * VERTS_PER_QUAD * 8];
        private final float[] matrix = new float[16];
        private FloatBuffer vertices;
        private int quadCount;

        /**
         * Ripple state by slot: rx and ry are level pixel coordinates, rAge and rLife are seconds.
         */
        private final float[] rx = new float[MAX_RIPPLES];
        private final float[] ry = new float[MAX_RIPPLES];
        private final float[] rAge = new float[MAX_RIPPLES];
        private final float[] rLife = new float[MAX_RIPPLES];
        private final boolean[] rActive = new boolean[MAX_RIPPLES];

        /**
         * Accumulated clamped seconds that drive every wave and sparkle sine in draw().
         */
        private float time;
        private float rippleSpawnAcc;

        public WaterLayer() {
            super(0f, 0f, 0f, 0f);
            // 32 bytes per vertex is 8 four-byte floats, so this direct buffer holds exactly the
            // capacity of quadData.
            vertices = BufferUtils2.asFloatBuffer(ByteBuffer.allocateDirect(MAX_QUADS * VERTS_PER_QUAD * 32));
        }

        @Override
        public void update() {
            super.update();
            // Clamping to 0.1 s stops a long stall from jumping the waves or ageing ripples past
            // their life in one step.
            float dt = Math.min(Game.elapsed, 0.1f);
            time += dt;

            // Ripples age before the null checks below, so they still expire while no level is
            // loaded.
            for (int i = 0; i < MAX_RIPPLES; i++) {
                if (!rActive[i]) {
                    continue;
                }
                rAge[i] += dt;
                if (rAge[i] >= rLife[i]) {
                    rActive[i] = false;
                }
            }

            Level level = Dungeon.level;
            Camera camera = camera();
            if (level == null || camera == null || level.water == null || level.heroFOV == null) {
                return;
            }

            // Resetting to zero rather than subtracting allows at most one spawn attempt per 0.35
            // s, whatever the frame rate.
            rippleSpawnAcc += dt;
            if (rippleSpawnAcc >= 0.35f) {
                rippleSpawnAcc = 0f;
                trySpawnWaterRipple(level, camera);
            }
        }

        /**
         * Takes the first free slot; when all 24 are busy, no ripple spawns this time.
         */
        private void trySpawnWaterRipple(Level level, Camera camera) {
            int slot = -1;
            for (int i = 0; i < MAX_RIPPLES; i++) {
                if (!rActive[i]) {
                    slot = i;
                    break;
                }
            }
            if (slot == -1) {
                return;
            }

            int width = level.width();
            int height = level.height();

            // Pixel scroll is turned into the visible cell range, inset one cell from the level
            // border. For a 16-pixel tile, scroll.x 40 gives floor(2.5) = 2.
            int minX = Math.max(1, (int) Math.floor(camera.scroll.x / DungeonTilemap.SIZE));
            int minY = Math.max(1, (int) Math.floor(camera.scroll.y / DungeonTilemap.SIZE));
            int maxX = Math.min(width - 2, (int) Math.ceil((camera.scroll.x + camera.width) / DungeonTilemap.SIZE));
            int maxY = Math.min(height - 2, (int) Math.ceil((camera.scroll.y + camera.height) / DungeonTilemap.SIZE));
            if (maxX < minX || maxY < minY) {
                return;
            }

            FloorWeather weather = level.weather();
            // Up to 10 random cells are tried; if none qualifies, the slot stays free until the
            // next attempt.
            for (int i = 0; i < 10; i++) {
                int cellX = Random.IntRange(minX, maxX);
                int cellY = Random.IntRange(minY, maxY);
                int idx = cellY * width + cellX;
                // Only water the hero can see qualifies, and flooded cells are skipped below.
                if (idx < 0 || idx >= level.length() || !level.water[idx] || !level.heroFOV[idx]) {
                    continue;
                }
                if (weather != null && weather.isCellFlooded(idx)) {
                    continue;
                }

                rActive[slot] = true;
                // The 4-pixel margin keeps the ripple centre away from the cell edges.
                rx[slot] = cellX * DungeonTilemap.SIZE + Random.IntRange(4, DungeonTilemap.SIZE - 5);
                ry[slot] = cellY * DungeonTilemap.SIZE + Random.IntRange(4, DungeonTilemap.SIZE - 5);
                rAge[slot] = 0f;
                rLife[slot] = Random.Float(1.1f, 1.8f);
                break;
            }
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public Camera camera() {
            // Prefers the main game camera and falls back to the inherited one while it is null.
            Camera gameCamera = Camera.main;
            return gameCamera == null ? super.camera() : gameCamera;
        }

        @Override
        public void destroy() {
            // Dropping the buffer makes later draw() and addQuad() calls return at once.
            super.destroy();
            vertices = null;
            quadCount = 0;
        }

        @Override
        public void draw() {
            if (!visible || vertices == null) {
                return;
            }

            Camera camera = camera();
            Level level = Dungeon.level;
            // The water and FOV arrays are read below for every visible cell, so their absence
            // ends the frame.
            if (camera == null || level == null || level.water == null || level.heroFOV == null) {
                return;
            }

            SnowScript script = SnowScript.get();
            script.camera(camera);
            // Quad corners are already level pixel coordinates, so the model matrix is the
            // identity.
            Matrix.setIdentity(matrix);
            script.uModel.valueM4(matrix);
            script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

            Blending.enable();
            Blending.setNormalMode();

            // The quad list is rebuilt on every frame; nothing is kept from the last one.
            vertices.clear();
            quadCount = 0;

            int width = level.width();
            int height = level.height();
            // Unlike the spawn range, this covers the border cells too; the clamp to width - 1 and
            // height - 1 keeps idx inside the arrays, even though ceil can reach one cell past the
            // view.
            int minCellX = Math.max(0, (int) Math.floor(camera.scroll.x / DungeonTilemap.SIZE));
            int minCellY = Math.max(0, (int) Math.floor(camera.scroll.y / DungeonTilemap.SIZE));
            int maxCellX = Math.min(width - 1, (int) Math.ceil((camera.scroll.x + camera.width) / DungeonTilemap.SIZE));
            int maxCellY = Math.min(height - 1, (int) Math.ceil((camera.scroll.y + camera.height) / DungeonTilemap.SIZE));

            FloorWeather weather = level.weather();
            // The multiplier grows with clear-weather intensity; an intensity of 1 gives 1.35.
            float visualBoost = 1f + (WeatherManager.intensityOf(WeatherType.CLEAR) * 0.35f);

            for (int y = minCellY; y <= maxCellY; y++) {
                int row = y * width;
                for (int x = minCellX; x <= maxCellX; x++) {
                    int idx = row + x;
                    if (!level.water[idx] || !level.heroFOV[idx]) {
                        continue;
                    }

                    boolean flooded = weather != null && weather.isCellFlooded(idx);
                    int n = hash(x, y);
                    // (n & 255) * 0.0245 spans 0 to 6.2475, about one sine cycle, so neighbouring
                    // cells wave out of step.
                    float wavePhase = (n & 255) * 0.0245f;
                    float wave = (float) Math.sin(time * (flooded ? 2.4f : 1.7f) + wavePhase);

                    // Crests show only on the top of the wave. The highest alpha is (1 - 0.35) *
                    // 0.34 = 0.221 for open water and 0.156 for flooded water, before the boost.
                    if (wave > 0.35f) {
                        float crestAlpha = (wave - 0.35f) * (flooded ? 0.24f : 0.34f) * visualBoost;
                        // The unsigned shifts keep the value non-negative even when the hash is
                        // negative, so ox falls in 2..11 and oy in 3..12 pixels.
                        int ox = ((n >>> 8) % 10) + 2;
                        int oy = ((n >>> 12) % 10) + 3;
                        // Rounding a sine gives a sideways drift of -1, 0 or 1 pixel.
                        int drift = (int) Math.round(Math.sin(time * 0.8f + wavePhase));
                        // Near the peak the crest is 3 pixels long instead of 2.
                        int wlen = wave > 0.78f ? 3 : 2;
                        if (flooded) {
                            addQuad(x * DungeonTilemap.SIZE + ox + drift, y * DungeonTilemap.SIZE + oy, wlen, 1, 0.72f, 0.84f, 0.84f, crestAlpha);
                        } else {
                            addQuad(x * DungeonTilemap.SIZE + ox + drift, y * DungeonTilemap.SIZE + oy, wlen, 1, 0.56f, 0.88f, 0.82f, crestAlpha);
                        }
                    }

                    float sparkle = (float) Math.sin(BufferUtils2.phase(wavePhase, 1.9f, time * 1.35f, 2.1f));
                    // Flooded cells never sparkle. The highest sparkle alpha is (1 - 0.62) * 0.55
                    // = 0.209, before the boost.
                    if (!flooded && sparkle > 0.62f) {
                        float sparkleAlpha = (sparkle - 0.62f) * 0.55f * visualBoost;
                        // (n >>> 16) % (SIZE - 7) + 3 places the sparkle 3 to SIZE - 5 pixels into
                        // the cell.
                        int sx = (n >>> 16) % (DungeonTilemap.SIZE - 7) + 3;
                        int sy = (n >>> 20) % (DungeonTilemap.SIZE - 7) + 3;
                        addQuad(x * DungeonTilemap.SIZE + sx, y * DungeonTilemap.SIZE + sy, 1, 1, 0.8f, 0.96f, 0.9f, sparkleAlpha);
                    }
                }
            }

            // Ripples are checked against the current water and FOV arrays, so one whose cell
            // leaves view is hidden but keeps ageing.
            for (int i = 0; i < MAX_RIPPLES; i++) {
                if (!rActive[i]) {
                    continue;
                }
                // Ripple coordinates are non-negative, so the int cast floors them to a cell.
                int rCellX = (int) (rx[i] / DungeonTilemap.SIZE);
                int rCellY = (int) (ry[i] / DungeonTilemap.SIZE);
                int rIdx = rCellY * width + rCellX;
                if (rIdx < 0 || rIdx >= level.length() || !level.water[rIdx] || !level.heroFOV[rIdx]) {
                    continue;
                }

                float progress = rAge[i] / rLife[i];
                // Alpha rises and falls over the lifetime and peaks at 0.36 at half life; the
                // faint ends are skipped.
                float alpha = (float) Math.sin(progress * Math.PI) * 0.36f;
                if (alpha <= 0.02f) {
                    continue;
                }

                // The ring grows from 1.5 to 6 pixels, so r runs from Math.round(1.5) = 2 up to 6.
                float radius = 1.5f + progress * 4.5f;
                int r = Math.round(radius);
                int softEdge = Interpolation.roundScaled(radius, 0.5f, 1);

                // Four 1-pixel dots: left and right at r, above and below at softEdge, the
                // vertical pair at 0.8 of the alpha.
                addQuad(rx[i] - r, ry[i], 1, 1, 0.58f, 0.86f, 0.82f, alpha);
                addQuad(rx[i] + r, ry[i], 1, 1, 0.58f, 0.86f, 0.82f, alpha);
                addQuad(rx[i], ry[i] - softEdge, 1, 1, 0.58f, 0.86f, 0.82f, alpha * 0.8f);
                addQuad(rx[i], ry[i] + softEdge, 1, 1, 0.58f, 0.86f, 0.82f, alpha * 0.8f);

                // From r = 3 on, four corner dots at 0.65 alpha fill out the ring.
                if (r >= 3) {
                    addQuad(rx[i] - (r - 1), ry[i] - softEdge, 1, 1, 0.58f, 0.86f, 0.82f, alpha * 0.65f);
                    addQuad(rx[i] + (r - 1), ry[i] - softEdge, 1, 1, 0.58f, 0.86f, 0.82f, alpha * 0.65f);
                    addQuad(rx[i] - (r - 1), ry[i] + softEdge, 1, 1, 0.58f, 0.86f, 0.82f, alpha * 0.65f);
                    addQuad(rx[i] + (r - 1), ry[i] + softEdge, 1, 1, 0.58f, 0.86f, 0.82f, alpha * 0.65f);
                }
            }

            // Nothing is sent to the shader on a frame with no quads.
            if (quadCount > 0) {
                script.drawQuadSet(quadData, vertices, quadCount);
            }
        }

        // 4 vertices per quad, each laid out as x, y, u, v, r, g, b, a
        private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
            // Quads past the cap are dropped in call order, so ripples, built last, are lost
            // first.
            if (quadCount >= MAX_QUADS || vertices == null) {
                return;
            }

            // Each quad takes 32 floats, so quad 2 starts at index 64.
            int base = quadCount * VERTS_PER_QUAD * 8;
            float x2 = x + w;
            float y2 = y + h;

            // Corners run (x, y), (x2, y), (x2, y2), (x, y2), with texture coordinates from 0 to 1
            // across the quad.
            quadData[base] = x;       quadData[base + 1] = y;   quadData[base + 2] = 0f;  quadData[base + 3] = 0f;
            quadData[base + 4] = r;   quadData[base + 5] = g;   quadData[base + 6] = b;   quadData[base + 7] = a;
            quadData[base + 8] = x2;  quadData[base + 9] = y;   quadData[base + 10] = 1f; quadData[base + 11] = 0f;
            quadData[base + 12] = r;  quadData[base + 13] = g;  quadData[base + 14] = b;  quadData[base + 15] = a;
            quadData[base + 16] = x2; quadData[base + 17] = y2; quadData[base + 18] = 1f; quadData[base + 19] = 1f;
            quadData[base + 20] = r;  quadData[base + 21] = g;  quadData[base + 22] = b;  quadData[base + 23] = a;
            quadData[base + 24] = x;  quadData[base + 25] = y2; quadData[base + 26] = 0f; quadData[base + 27] = 1f;
            quadData[base + 28] = r;  quadData[base + 29] = g;  quadData[base + 30] = b;  quadData[base + 31] = a;

            quadCount++;
        }
    }

    /**
     * Draws wandering fireflies and drifting falling leaves over visible, non-solid cells.
     */
    public static final class CanopyLayer extends Visual {
        private static final int MAX_FLIES = 22;
        private static final int MAX_FALLING_LEAVES = 12;
        /**
         * Draw emits at most 3 quads per fly and 2 per leaf, 22 * 3 + 12 * 2 = 90, so this cap is
         * never reached.
         */
        private static final int MAX_QUADS = 168;
        private static final int VERTS_PER_QUAD = 4;

        /**
         * fx and fy are each fly's anchor point; draw() swings the visible position around it with
         * sines.
         */
        private final float[] fx = new float[MAX_FLIES];
        private final float[] fy = new float[MAX_FLIES];
        private final float[] fPhase = new float[MAX_FLIES];
        private final float[] fSpeed = new float[MAX_FLIES];
        private final boolean[] fActive = new boolean[MAX_FLIES];
        /**
         * Set by the first update() that has a level and a camera, which fills every fly slot
         * once.
         */
        private boolean seeded;

        private final float[] lx = new float[MAX_FALLING_LEAVES];
        private final float[] ly = new float[MAX_FALLING_LEAVES];
        private final float[] lAge = new float[MAX_FALLING_LEAVES];
        private final float[] lLife = new float[MAX_FALLING_LEAVES];
        private final float[] lPhase = new float[MAX_FALLING_LEAVES];
        private final int[] lTone = new int[MAX_FALLING_LEAVES];
        private final boolean[] lActive = new boolean[MAX_FALLING_LEAVES];
        /**
         * Seconds since the last leaf spawn attempt; reset to zero at 0.65 s.
         */
        private float leafAcc;

        private final float[] quadData = new float[MAX_QUADS * VERTS_PER_QUAD * 8];
        private final float[] matrix = new float[16];
        private FloatBuffer vertices;
        private int quadCount;

        private float time;

        public CanopyLayer() {
            super(0f, 0f, 0f, 0f);
            vertices = BufferUtils2.asFloatBuffer(ByteBuffer.allocateDirect(MAX_QUADS * VERTS_PER_QUAD * 32));
        }

        @Override
        public void update() {
            super.update();
            float dt = Math.min(Game.elapsed, 0.1f);
            time += dt;

            Level level = Dungeon.level;
            Camera camera = camera();
            // Unlike the water layer, this one needs no water array, only the FOV.
            if (level == null || camera == null || level.heroFOV == null) {
                return;
            }

            if (!seeded) {
                seeded = true;
                for (int i = 0; i < MAX_FLIES; i++) {
                    respawnFly(i, level, camera);
                }
            }

            // The box reaches 1.5 cells past the view, so flies only just off screen are kept.
            float left = camera.scroll.x - DungeonTilemap.SIZE * 1.5f;
            float right = camera.scroll.x + camera.width + DungeonTilemap.SIZE * 1.5f;
            float top = camera.scroll.y - DungeonTilemap.SIZE * 1.5f;
            float bottom = camera.scroll.y + camera.height + DungeonTilemap.SIZE * 1.5f;

            for (int i = 0; i < MAX_FLIES; i++) {
                // Inactive flies are retried on every update, so a failed respawn is tried again
                // on the next frame.
                if (!fActive[i] || fx[i] < left || fx[i] > right || fy[i] < top || fy[i] > bottom) {
                    respawnFly(i, level, camera);
                }
            }

            for (int i = 0; i < MAX_FALLING_LEAVES; i++) {
                if (!lActive[i]) {
                    continue;
                }
                lAge[i] += dt;
                // Leaves fall at 7.5 pixels per second, and their horizontal position is
                // recomputed from a sine of their age.
                ly[i] += 7.5f * dt;
                lx[i] = Interpolation.step((float) Math.sin(lAge[i] * 2.2f + lPhase[i]), 8.5f, dt, lx[i]);
                if (lAge[i] >= lLife[i]) {
                    lActive[i] = false;
                }
            }

            leafAcc += dt;
            // At most one leaf spawn attempt per 0.65 s, whatever the frame rate.
            if (leafAcc >= 0.65f) {
                leafAcc = 0f;
                trySpawnLeaf(level, camera);
            }
        }

        /**
         * Puts fly i in a random visible, non-solid cell of the inset view range, or marks it
         * inactive after 10 failed tries.
         */
        private void respawnFly(int i, Level level, Camera camera) {
            int width = level.width();
            int height = level.height();
            int minX = Math.max(1, (int) Math.floor(camera.scroll.x / DungeonTilemap.SIZE));
            int minY = Math.max(1, (int) Math.floor(camera.scroll.y / DungeonTilemap.SIZE));
            int maxX = Math.min(width - 2, (int) Math.ceil((camera.scroll.x + camera.width) / DungeonTilemap.SIZE));
            int maxY = Math.min(height - 2, (int) Math.ceil((camera.scroll.y + camera.height) / DungeonTilemap.SIZE));
            if (maxX < minX || maxY < minY) {
                return;
            }

            for (int attempt = 0; attempt < 10; attempt++) {
                int cx = Random.IntRange(minX, maxX);
                int cy = Random.IntRange(minY, maxY);
                int cellIdx = cy * width + cx;
                if (cellIdx < 0 || cellIdx >= level.length() || level.solid[cellIdx] || !level.heroFOV[cellIdx]) {
                    continue;
                }
                fActive[i] = true;
                // The fly sits 2 to SIZE - 2 pixels into its cell.
                fx[i] = cx * DungeonTilemap.SIZE + Random.Float(2f, DungeonTilemap.SIZE - 2f);
                fy[i] = cy * DungeonTilemap.SIZE + Random.Float(2f, DungeonTilemap.SIZE - 2f);
                // Phase covers about one full cycle; speed scales both sway rates in draw().
                fPhase[i] = Random.Float(0f, 6.283f);
                fSpeed[i] = Random.Float(0.65f, 1.35f);
                return;
            }

            fActive[i] = false;
        }

        /**
         * Like the ripple spawn, it fills the first free slot, tries 8 random cells and leaves the
         * slot free on failure.
         */
        private void trySpawnLeaf(Level level, Camera camera) {
            int slot = -1;
            for (int i = 0; i < MAX_FALLING_LEAVES; i++) {
                if (!lActive[i]) {
                    slot = i;
                    break;
                }
            }
            if (slot == -1) {
                return;
            }

            int width = level.width();
            int height = level.height();
            int minX = Math.max(1, (int) Math.floor(camera.scroll.x / DungeonTilemap.SIZE));
            int minY = Math.max(1, (int) Math.floor(camera.scroll.y / DungeonTilemap.SIZE));
            int maxX = Math.min(width - 2, (int) Math.ceil((camera.scroll.x + camera.width) / DungeonTilemap.SIZE));
            int maxY = Math.min(height - 2, (int) Math.ceil((camera.scroll.y + camera.height) / DungeonTilemap.SIZE));
            if (maxX < minX || maxY < minY) {
                return;
            }

            for (int attempt = 0; attempt < 8; attempt++) {
                int cx = Random.IntRange(minX, maxX);
                int cy = Random.IntRange(minY, maxY);
                int cellIdx = cy * width + cx;
                if (cellIdx < 0 || cellIdx >= level.length() || level.solid[cellIdx] || !level.heroFOV[cellIdx]) {
                    continue;
                }

                lActive[slot] = true;
                lx[slot] = cx * DungeonTilemap.SIZE + Random.Float(2f, DungeonTilemap.SIZE - 2f);
                // A leaf starts 2 to 8 pixels above its cell's top edge, so draw() checks the FOV
                // of the cell it is in at that moment.
                ly[slot] = cy * DungeonTilemap.SIZE - Random.Float(2f, 8f);
                lAge[slot] = 0f;
                lLife[slot] = Random.Float(3.2f, 5.2f);
                lPhase[slot] = Random.Float(0f, 6.283f);
                // Picks one of three leaf colours, read in draw().
                lTone[slot] = Random.Int(3);
                return;
            }
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public Camera camera() {
            Camera gameCamera = Camera.main;
            return gameCamera == null ? super.camera() : gameCamera;
        }

        @Override
        public void destroy() {
            super.destroy();
            vertices = null;
            quadCount = 0;
        }

        // 4 vertices per quad, each laid out as x, y, u, v, r, g, b, a
        private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
            if (quadCount >= MAX_QUADS || vertices == null) {
                return;
            }
            int base = quadCount * VERTS_PER_QUAD * 8;
            float x2 = x + w;
            float y2 = y + h;

            quadData[base] = x;       quadData[base + 1] = y;   quadData[base + 2] = 0f;  quadData[base + 3] = 0f;
            quadData[base + 4] = r;   quadData[base + 5] = g;   quadData[base + 6] = b;   quadData[base + 7] = a;
            quadData[base + 8] = x2;  quadData[base + 9] = y;   quadData[base + 10] = 1f; quadData[base + 11] = 0f;
            quadData[base + 12] = r;  quadData[base + 13] = g;  quadData[base + 14] = b;  quadData[base + 15] = a;
            quadData[base + 16] = x2; quadData[base + 17] = y2; quadData[base + 18] = 1f; quadData[base + 19] = 1f;
            quadData[base + 20] = r;  quadData[base + 21] = g;  quadData[base + 22] = b;  quadData[base + 23] = a;
            quadData[base + 24] = x;  quadData[base + 25] = y2; quadData[base + 26] = 0f; quadData[base + 27] = 1f;
            quadData[base + 28] = r;  quadData[base + 29] = g;  quadData[base + 30] = b;  quadData[base + 31] = a;
            quadCount++;
        }

        @Override
        public void draw() {
            if (!visible || vertices == null) {
                return;
            }

            Camera camera = camera();
            Level level = Dungeon.level;
            if (camera == null || level == null || level.heroFOV == null) {
                return;
            }

            SnowScript script = SnowScript.get();
            script.camera(camera);
            Matrix.setIdentity(matrix);
            script.uModel.valueM4(matrix);
            script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

            Blending.enable();
            Blending.setNormalMode();
            vertices.clear();
            quadCount = 0;

            int width = level.width();
            int height = level.height();

            // Fireflies dim as rain grows: rain 1 gives 1 - 0.55 = 0.45, and the 0.35 floor
            // applies only above about 1.18.
            float flyVisibility = Math.max(0.35f, 1f - (WeatherManager.rainIntensity() * 0.55f));
            // Leaves are queued before flies, so flies are drawn over them.
            for (int i = 0; i < MAX_FALLING_LEAVES; i++) {
                if (!lActive[i]) {
                    continue;
                }
                int lx0 = (int) (lx[i] / DungeonTilemap.SIZE);
                int ly0 = (int) (ly[i] / DungeonTilemap.SIZE);
                if (lx0 < 0 || ly0 < 0 || lx0 >= width || ly0 >= height || !level.heroFOV[ly0 * width + lx0]) {
                    continue;
                }

                // Fades in over the first quarter and out over the last third. At t = 0.1, alpha
                // is 0.4 * 1 = 0.4; at t = 0.9 it is 1 * 0.3 = 0.3.
                float t = lAge[i] / lLife[i];
                float fadeIn = Math.min(1f, t * 4f);
                float fadeOut = Math.min(1f, (1f - t) * 3f);
                float a = fadeIn * fadeOut;
                if (a <= 0.03f) {
                    continue;
                }

                // Snaps to whole pixels so the small quads stay crisp.
                float px = (int) Math.floor(lx[i]);
                float py = (int) Math.floor(ly[i]);
                // Flips between 0 and 1 every 0.2 s of age and shifts the leaf's lower pixel.
                int sway = (int) (lAge[i] * 5f) & 1;

                // Each branch overwrites these defaults, except that tone 2 keeps red at 0.72.
                float r = 0.72f;
                float g = 0.64f;
                float b = 0.28f;
                if (lTone[i] == 0) {
                    r = 0.42f;
                    g = 0.64f;
                    b = 0.28f;
                } else if (lTone[i] == 1) {
                    r = 0.64f;
                    g = 0.60f;
                    b = 0.26f;
                } else {
                    g = 0.48f;
                    b = 0.22f;
                }

                // A leaf is a 2x1 body plus a darker pixel below it.
                addQuad(px, py, 2, 1, r, g, b, a * 0.85f);
                addQuad(px + sway, py + 1, 1, 1, r * 0.7f, g * 0.7f, b * 0.7f, a * 0.75f);
            }

            for (int i = 0; i < MAX_FLIES; i++) {
                if (!fActive[i]) {
                    continue;
                }

                // The fly swings up to 10 pixels sideways and 5 vertically around its anchor, and
                // the FOV check uses this drawn position.
                float drawX = fx[i] + (float) Math.sin(time * 0.65f * fSpeed[i] + fPhase[i]) * 10f;
                float drawY = fy[i] + (float) Math.sin(time * 0.92f * fSpeed[i] + fPhase[i] * 1.7f) * 5f;

                int fc = (int) (drawX / DungeonTilemap.SIZE);
                int fr = (int) (drawY / DungeonTilemap.SIZE);
                if (fc < 0 || fr < 0 || fc >= width || fr >= height || !level.heroFOV[fr * width + fc]) {
                    continue;
                }

                float pulse = (float) BufferUtils2.oscillate(fPhase[i] * 3f + time * 2.1f * fSpeed[i], 0.5, 0.5);
                // Faint pulses are skipped entirely rather than drawn nearly invisible.
                if (pulse < 0.18f) {
                    continue;
                }
                float alpha = pulse * 0.72f * flyVisibility;
                float px = (int) Math.floor(drawX);
                float py = (int) Math.floor(drawY);
                // Slots 0, 3, 6 and so on glow green; the rest glow yellow.
                float glowR = (i % 3 == 0) ? 0.64f : 0.92f;
                float glowG = (i % 3 == 0) ? 0.96f : 0.88f;
                float glowB = (i % 3 == 0) ? 0.52f : 0.42f;

                // A dim 3x1 and 1x3 cross forms the halo, and a bright core with alpha clamped to
                // 1 sits at its centre.
                addQuad(px - 1, py, 3, 1, glowR, glowG, glowB, alpha * 0.28f);
                addQuad(px, py - 1, 1, 3, glowR, glowG, glowB, alpha * 0.28f);
                addQuad(px, py, 1, 1, 1f, 0.98f, 0.78f, Math.min(1f, alpha * 1.15f));
            }

            if (quadCount > 0) {
                script.drawQuadSet(quadData, vertices, quadCount);
            }
        }
    }
}
