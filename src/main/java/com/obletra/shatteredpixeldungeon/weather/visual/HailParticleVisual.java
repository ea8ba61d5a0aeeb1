/*
 * Keeps a pool of up to 180 falling hailstones over the camera view plus a 40 px margin, moving
 * them down and to the left each update and drawing each as a small cluster of tinted pixel quads.
 * Stones with index below activeCount are live; setIntensity sets targetCount, the budget spawns
 * towards it, and surplus stones are retired by swapping them past activeCount once they leave the
 * view. Stones that leave the view while the pool is at or below target are respawned above the
 * top edge instead. Each new stone fades in over 0.12 s through a per-stone fade that draw applies
 * to every quad via curFade.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class HailParticleVisual extends Visual {

    private static final int MAX_PARTICLES = 180;
    /**
     * Six quads per stone on average; a long-trail stone can use up to 19 on its own, and quads
     * beyond the cap are dropped in addQuad.
     */
    private static final int MAX_QUADS = MAX_PARTICLES * 6;

    /**
     * Opacity multiplier applied by addQuad; draw sets it to each stone's fade before emitting
     * that stone's quads.
     */
    private float curFade = 1f;

    private float intensity = 0.5f;

    private int activeCount = 0;
    private int targetCount = 0;
    /**
     * The second argument evaluates to 5 through integer division.
     */
    private final WeatherSpawnBudget budget =
        new WeatherSpawnBudget(160.0f, MAX_PARTICLES / 36);
    private FloatBuffer vertices;
    private int quadCount = 0;
    private final float[] matrix = new float[16];

    /**
     * A pooled hailstone; type selects the draw shape and length is used only by type 3.
     */
    public static class Hailstone {
        public float x, y;
        public float vx, vy;
        public float fade;
        public float alpha;
        public int type; // 0: standard tiny ice pixel, 1: glossy 2x2 white core, 2: elongated 3x1 crystal shard, 3: long tail trail
        public float length; // length for trail
    }

    /**
     * Entries below activeCount are live; the order of the array changes as retired stones are
     * swapped to the end.
     */
    private final Hailstone[] particles = new Hailstone[MAX_PARTICLES];

    public HailParticleVisual() {
        super(0, 0, 0, 0);
        // Room for MAX_QUADS quads, 4 vertices of 8 floats each
        vertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(MAX_QUADS * 4 * 8 * 4));
        // Every slot is pre-allocated so that spawning and recycling later never allocate.
        for (int i = 0; i < MAX_PARTICLES; i++) {
            particles[i] = new Hailstone();
            initHailstone(particles[i], true);
        }
        setIntensity(intensity);
    }

    /**
     * Places the stone and assigns velocity, type and alpha, using a 400x400 area at the origin
     * when no camera exists.
     */
    private void initHailstone(Hailstone drop, boolean init) {
        Camera camera = camera();
        float cameraX = camera != null ? camera.scroll.x : 0.0f;
        float cameraY = camera != null ? camera.scroll.y : 0.0f;
        float width = camera != null ? camera.width : 400.0f;
        float height = camera != null ? camera.height : 400.0f;

        // Add lateral padding (off-screen)
        drop.x = cameraX + Random.Float(-40.0f, width + 40.0f);
        // Fresh spawns appear anywhere in the padded view so the screen fills at once; recycled
        // stones start 40 px above the view.
        drop.y = init ? cameraY + Random.Float(-40.0f, height + 40.0f) : cameraY - 40.0f;

        // Fast fall speed
        drop.vy = Random.Float(280.0f, 380.0f);
        // Wind pushes hail to the left
        drop.vx = Random.Float(-60.0f, -110.0f);

        // One roll picks the type: below 0.22 a trail, below 0.65 a tiny pixel, below 0.90 a 2x2
        // stone, otherwise a 3x1 crystal.
        float r = Random.Float();
        if (r < 0.22f) {
            // Type 3: Long tail trail (22% chance)
            drop.type = 3;
            // Trail stones are long but faint, at 24% to 40% opacity.
            drop.length = Random.Float(14.0f, 20.0f);
            drop.alpha = Random.Float(0.24f, 0.40f);
        } else if (r < 0.65f) {
            // Type 0: Standard tiny ice pixel (43% chance)
            drop.type = 0;
            // High brightness
            drop.alpha = Random.Float(0.85f, 1.0f);
        } else if (r < 0.90f || intensity < 0.6f) {
            // Type 1: Glossy 2x2 pixels with solid white core (25% chance, more at low intensity)
            drop.type = 1;
            // Below intensity 0.6 the crystal branch is unreachable, so the 2x2 type also takes
            // the top 10% and rises from 25% to 35%.
            drop.alpha = Random.Float(0.9f, 1.0f);
        } else {
            // Type 2: Elongated 3x1 crystal (10% chance, only at higher intensity)
            drop.type = 2;
            drop.alpha = 1.0f;
            // Falls faster than the other types
            drop.vy = Random.Float(340.0f, 440.0f);
        }
    }

    /**
     * Same quad layout as the impact effect, but alpha also includes curFade so a stone's fade-in
     * covers all its pieces.
     */
    private void addQuad(float x, float y, float width, float height, float r, float g, float b, float a) {
        if (quadCount >= MAX_QUADS) {
            return;
        }
        float right = x + width;
        float bottom = y + height;
        float qr = rm * r;
        float qg = gm * g;
        float qb = bm * b;
        float qa = am * curFade * a;
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x, y, 0, 0), qr, qg, qb, qa);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, right, y, 1, 0), qr, qg, qb, qa);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, right, bottom, 1, 1), qr, qg, qb, qa);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x, bottom, 0, 1), qr, qg, qb, qa);
        quadCount++;
    }

    @Override
    public Camera camera() {
        Camera camera = Camera.main;
        return camera != null ? camera : super.camera();
    }

    @Override
    public void destroy() {
        super.destroy();
        vertices = null;
        quadCount = 0;
    }

    @Override
    public void draw() {
        // Skips all GL state setup when no stone is live.
        if (!visible || activeCount <= 0) {
            return;
        }

        Camera camera = camera();
        SnowScript shader = SnowScript.get();
        shader.camera(camera);

        Matrix.setIdentity(matrix);
        shader.uModel.valueM4(matrix);
        shader.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

        Blending.enable();
        Blending.setNormalMode();

        vertices.clear();
        quadCount = 0;

        for (int i = 0; i < activeCount; i++) {
            Hailstone drop = particles[i];
            // Integer positions keep every piece on the pixel grid.
            curFade = drop.fade;
            int x = (int) drop.x;
            int y = (int) drop.y;

            if (drop.type == 0) {
                // Standard tiny ice pixel (blueish white core with faint tail)
                addQuad(x, y, 1, 1, 0.95f, 0.98f, 1.0f, drop.alpha);
                addQuad(x + 1, y - 1, 1, 1, 0.75f, 0.90f, 0.98f, drop.alpha * 0.4f);
            } else if (drop.type == 1) {
                // Glossy ice core 2x2 (solid ice) with soft directional tail
                // Core (2x2 solid white crystal)
                addQuad(x, y, 2, 2, 0.88f, 0.96f, 1.0f, drop.alpha);
                addQuad(x, y, 1, 1, 1.0f, 1.0f, 1.0f, drop.alpha);
                // Light directional drag tail
                addQuad(x + 1, y - 2, 1, 1, 0.70f, 0.88f, 0.98f, drop.alpha * 0.45f);
            } else if (drop.type == 2) {
                // Ice crystal cross (3x1 bar with single pixels above and below)
                addQuad(x + 1, y, 1, 1, 0.82f, 0.94f, 1.0f, drop.alpha);
                addQuad(x, y + 1, 3, 1, 0.85f, 0.95f, 1.0f, drop.alpha);
                addQuad(x + 1, y + 2, 1, 1, 0.82f, 0.94f, 1.0f, drop.alpha);
                
                // Pure solid ice core center
                addQuad(x + 1, y + 1, 1, 1, 1.0f, 1.0f, 1.0f, 1.0f);

                // Subtle sharp wind drag mark
                addQuad(x + 2, y - 2, 1, 2, 0.65f, 0.85f, 0.98f, drop.alpha * 0.45f);
            } else {
                // Type 3: Long tail trail (slanted drop trail)
                int trailLen = (int) drop.length;
                // The trail has floor(length) pieces, 14 to 19, each 0.95 px lower and 0.32 px
                // further left than the previous one.
                for (int j = 0; j < trailLen; j++) {
                    float py = y + j * 0.95f;
                    // Light horizontal drift to simulate wind
                    float px = x - j * 0.32f;
                    // Opacity falls linearly to about 35% of alpha at the far end, e.g. j = 19
                    // with length 20 gives 1 - 0.95 * 0.65 = 0.3825 times alpha.
                    float a = drop.alpha * (1.0f - (j / drop.length) * 0.65f);
                    addQuad((int) px, (int) py, 1, 1, 0.72f, 0.86f, 0.96f, a);
                }
            }
        }
        // Reset so a stone's fade does not leak into any later addQuad call.
        curFade = 1f;

        if (quadCount > 0) {
            vertices.position(0);
            shader.drawQuadSet(vertices, quadCount);
        }
    }

    /**
     * True once every stone has been retired, e.g. after the target drops to zero and the last
     * live stone leaves the view.
     */
    public boolean isDrained() {
        return activeCount <= 0;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setIntensity(float intensity) {
        // targetCount multiplies the interpolated count by the envelope of the argument as passed,
        // not the clamped value.
        this.intensity = Math.max(0.1f, Math.min(1.0f, intensity));
        // Scale the particle count with intensity.
        float eased = Interpolation.easeRange(this.intensity, 0.75f, 0.25f, MAX_PARTICLES);
        targetCount = Math.round(WeatherSpawnBudget.envelope(intensity) * eased);
    }

    @Override
    public void update() {
        super.update();
        float dt = Game.elapsed;
        if (dt <= 0.0f) return;

        Camera camera = camera();
        float cx = camera != null ? camera.scroll.x : 0.0f;
        float cy = camera != null ? camera.scroll.y : 0.0f;
        float width = camera != null ? camera.width : 400.0f;
        float height = camera != null ? camera.height : 400.0f;
        float padding = 40.0f;
        float left = cx - padding;
        float right = cx + width + padding;
        float top = cy - padding;
        float bottom = cy + height + padding;

        // New stones are taken from the slots just past activeCount and placed anywhere in the
        // padded view.
        int spawnCount = budget.take(dt, activeCount, targetCount);
        for (int i = 0; i < spawnCount; i++) {
            Hailstone particle = particles[activeCount++];
            initHailstone(particle, true);
            // Starts invisible; the loop below raises fade by dt / 0.12, so at 60 fps a stone
            // reaches full opacity in about eight frames.
            particle.fade = 0.0f;
        }

        float fadeSpeed = dt / 0.12f;
        for (int i = 0; i < activeCount; i++) {
            Hailstone drop = particles[i];
            drop.x += drop.vx * dt;
            drop.y += drop.vy * dt;
            if (drop.fade < 1.0f) {
                drop.fade = Math.min(1.0f, drop.fade + fadeSpeed);
            }

            // Stones leave only through the bottom or the sides, since they always move downward
            // and to the left.
            if (drop.y > bottom || drop.x < left || drop.x > right) {
                if (activeCount > targetCount) {
                    // Swaps the stone past the live range; i is decremented so the stone moved
                    // into slot i, not yet updated this frame, is still processed.
                    int last = --activeCount;
                    particles[i] = particles[last];
                    particles[last] = drop;
                    i--;
                } else {
                    // Recycled stones keep their fade at 1, so only freshly spawned stones fade
                    // in.
                    drop.y = top;
                    drop.x = cx + Random.Float(0.0f, width + padding);
                    initHailstone(drop, false);
                }
            }
        }
    }
}
