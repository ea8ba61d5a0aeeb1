/*
 * Simulates and draws short-lived hail impacts on walkable floor and water tiles inside the camera
 * view, built from a fixed pool of 160 reusable Impact records. Each frame, update ages and moves
 * active impacts, then spawns new ones at a rate set by the intensity; draw rebuilds a vertex
 * buffer from the live impacts and submits it in one drawQuadSet call. On ground, an impact is a
 * small ice pellet that hops up, bounces once and settles, plus one or two falling shards. On
 * water, it is an expanding diamond ripple plus a droplet thrown up under gravity. setIntensity
 * supplies the two intensity values that shape sprite size, spawn rate, the spawn on/off envelope
 * and sound.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Impacts are recycled in place rather than allocated, so a burst of spawns beyond the pool size
 * is dropped instead of growing memory.
 */
public class HailImpactVisual extends Visual {

    private static final int MAX_IMPACTS = 160;
    /**
     * Caps spawns per update so that a long frame cannot flood the pool at once.
     */
    private static final int MAX_SPAWNS_PER_FRAME = 8;

    /**
     * One pooled impact; fields are reset by spawnImpact, and the record stays in the array after
     * it expires with active set to false.
     */
    public static class Impact {
        public boolean active = false;
        public float x, y;
        /**
         * Current position and velocity of the bouncing pellet; x and y stay fixed as the floor
         * line it bounces on and the centre of any ripple.
         */
        public float bx, by;
        public float bvx, bvy;
        public float age = 0.0f;
        public float life = 0.85f;
        public boolean isWater = false;
        public int size = 1; // 1 = ~1px, 2 = ~2px dense impacts
        public int bounceCount = 0;
        public boolean resting = false;

        public int shardCount = 0;
        public float[] shardX = new float[4];
        public float[] shardY = new float[4];
        public float[] shardVx = new float[4];
        public float[] shardVy = new float[4];
        public float splashVy = 0.0f;
        public float splashY = 0.0f;
        /**
         * Water-only state: splashY starts at the impact line and rises while splashVy is
         * negative, and rippleRadius selects which ring draw shows.
         */
        public float rippleRadius = 0.0f;
    }

    private final Impact[] impacts = new Impact[MAX_IMPACTS];
    /**
     * Number of quads written to vertices during the current draw; addPixelQuad refuses to write
     * more than MAX_IMPACTS * 12.
     */
    private int quadCount = 0;
    /**
     * Slot where the next free-slot search begins, so spawns rotate through the pool instead of
     * always reusing the lowest free index.
     */
    private int nextIndex = 0;

    /**
     * Clamped to at least 0.1 and drives size, spawn-rate shaping and sound; rawIntensity keeps a
     * floor of 0 so the envelope can reach zero and stop spawning.
     */
    private float intensity = 0.5f;
    private float spawnTimer = 0.0f;
    private float rawIntensity = 0.5f;
    private float soundCooldown = 0.0f;

    private FloatBuffer vertices;
    private final float[] matrix = new float[16];

    public HailImpactVisual() {
        super(0, 0, 0, 0);
        // Room for MAX_IMPACTS * 12 quads, 4 vertices of 8 floats each
        vertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(MAX_IMPACTS * 12 * 4 * 8 * 4));
        for (int i = 0; i < MAX_IMPACTS; i++) {
            impacts[i] = new Impact();
        }
    }

    /**
     * Claims the first inactive slot at or after nextIndex, wrapping around the array; if all 160
     * are active the loop ends and the impact is silently dropped.
     */
    private void spawnImpact(float worldX, float worldY, boolean onWater) {
        for (int tries = 0; tries < MAX_IMPACTS; tries++) {
            int idx = (nextIndex + tries) % MAX_IMPACTS;
            Impact impact = impacts[idx];
            if (impact.active) {
                continue;
            }

            // Advance past the claimed slot so the next search starts after it.
            nextIndex = (idx + 1) % MAX_IMPACTS;
            impact.active = true;
            // Positions are truncated to whole pixels so the quads land on the pixel grid.
            impact.x = impact.bx = (int) worldX;
            impact.y = impact.by = (int) worldY;
            impact.age = 0.0f;
            impact.isWater = onWater;
            impact.resting = false;
            impact.bounceCount = 0;

            // Keep hail visible but controlled at high intensity.
            impact.size = (intensity < 0.5f || Random.Float() >= 0.25f + 0.35f * intensity) ? 1 : 2;
            // The size pick above yields 2 with probability 0.25 + 0.35 * intensity once intensity
            // is at least 0.5, e.g. 0.425 at 0.5 and 0.6 at 1.0; below 0.5 every impact is size 1.
            impact.life = Random.Float(0.55f, 0.95f);

            if (onWater) {
                // Hail hits water and creates splashes, no sub-pixel shards
                impact.shardCount = 0;
                impact.splashY = impact.y;
                // Negative means upward here (y grows downward), so the droplet leaves at 50 to 80
                // px/s and update's gravity brings it back.
                impact.splashVy = Random.Float(-50.0f, -80.0f);
                impact.rippleRadius = 0.5f;
            } else {
                // The pellet is launched upward at 42 to 75 px/s with up to 25 px/s of sideways
                // drift, then falls back to the impact line in update.
                impact.bvx = Random.Float(-25.0f, 25.0f);
                impact.bvy = Random.Float(-42.0f, -75.0f);
                // Random.Int(1, 3) excludes its upper bound, so only the first one or two of the
                // four shard slots are used.
                impact.shardCount = Random.Int(1, 3); // 1-2 tiny shards
                for (int j = 0; j < impact.shardCount; j++) {
                    impact.shardX[j] = impact.x;
                    impact.shardY[j] = impact.y;
                    impact.shardVx[j] = Random.Float(-45.0f, 45.0f);
                    impact.shardVy[j] = Random.Float(-35.0f, -65.0f);
                }
            }

            // Hail rarely triggers a sound effect, and it's very muffled (volume 0.15f)
            if (soundCooldown <= 0.0f && intensity >= 0.70f) {
                // Only ground impacts can play the sound, 8% of the time, and only when intensity
                // is at least 0.7 and the 0.25 s cooldown that update counts down has expired.
                if (!onWater && Random.Float() < 0.08f) {
                    Sample.INSTANCE.play("sounds/sturdy.mp3", 0.15f);
                    soundCooldown = 0.25f; // Prevent overlapping sounds
                }
            }
            // One impact per call; returning here ends the search after the first free slot.
            return;
        }
    }

    /**
     * Appends one axis-aligned rectangle as four vertices with texture corners 0,0 / 1,0 / 1,1 /
     * 0,1 and a single tint, advancing quadCount; writes past the buffer's capacity are dropped.
     */
    private void addPixelQuad(float x, float y, float width, float height, float r, float g, float b, float alpha) {
        // Each impact emits at most six quads per draw, so this cap of twelve per impact leaves
        // headroom.
        if (quadCount >= MAX_IMPACTS * 12) {
            return;
        }
        float right = x + width;
        float bottom = y + height;
        // The colour is multiplied by the Visual's rm, gm, bm and am multipliers so the effect
        // honours tinting applied to this Visual.
        float qr = r * rm;
        float qg = g * gm;
        float qb = b * bm;
        float qa = alpha * am;
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x, y, 0, 0), qr, qg, qb, qa);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, right, y, 1, 0), qr, qg, qb, qa);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, right, bottom, 1, 1), qr, qg, qb, qa);
        LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x, bottom, 0, 1), qr, qg, qb, qa);
        quadCount++;
    }

    @Override
    public Camera camera() {
        // Prefers the main game camera so spawning and drawing follow the visible view even when
        // this Visual has no camera of its own.
        Camera camera = Camera.main;
        return camera != null ? camera : super.camera();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops the vertex buffer reference; draw dereferences vertices, so it relies on not
        // running after destroy.
        vertices = null;
        quadCount = 0;
    }

    @Override
    public void draw() {
        if (!visible) {
            return;
        }

        Camera camera = camera();
        // Uses an identity model matrix, so quad coordinates are world pixels placed by the camera
        // alone.
        SnowScript shader = SnowScript.get();
        shader.camera(camera);

        Matrix.setIdentity(matrix);
        shader.uModel.valueM4(matrix);
        shader.lighting(1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f);

        Blending.enable();
        Blending.setNormalMode();

        // The buffer is rewritten from scratch each frame, starting at position zero.
        vertices.clear();
        quadCount = 0;

        for (int i = 0; i < MAX_IMPACTS; i++) {
            Impact impact = impacts[i];
            if (!impact.active) {
                continue;
            }

            // Normalised age from 0 to just under 1, since update deactivates an impact once age
            // reaches life.
            float t = impact.age / impact.life;
            if (impact.isWater) {
                // The ripple fades linearly from 0.75 and is skipped once it drops to 0.02, i.e.
                // when t is above about 0.973.
                float rippleAlpha = 0.75f * (1.0f - t);
                // rippleRadius starts at 0.5 and grows 8 px/s, so the centre stage lasts about
                // 0.16 s, the small ring lasts until about 0.34 s and the wide ring is shown after
                // that.
                if (rippleAlpha > 0.02f) {
                    // Draw concentric diamond expanding rings
                    if (impact.rippleRadius < 1.8f) { // tiny center point
                        addPixelQuad(impact.x, impact.y, 1, 1, 0.90f, 0.96f, 1.0f, rippleAlpha);
                        addPixelQuad(impact.x - 1, impact.y, 1, 1, 0.75f, 0.88f, 0.96f, rippleAlpha * 0.7f);
                        addPixelQuad(impact.x + 1, impact.y, 1, 1, 0.75f, 0.88f, 0.96f, rippleAlpha * 0.7f);
                    } else if (impact.rippleRadius < 3.2f) { // 4 elements radius around center
                        addPixelQuad(impact.x - 2, impact.y, 1, 1, 0.75f, 0.88f, 0.96f, rippleAlpha);
                        addPixelQuad(impact.x + 2, impact.y, 1, 1, 0.75f, 0.88f, 0.96f, rippleAlpha);
                        addPixelQuad(impact.x, impact.y - 1, 1, 1, 0.75f, 0.88f, 0.96f, rippleAlpha);
                        addPixelQuad(impact.x, impact.y + 1, 1, 1, 0.75f, 0.88f, 0.96f, rippleAlpha);
                    } else { // wider ring around center
                        addPixelQuad(impact.x - 3, impact.y, 1, 1, 0.75f, 0.88f, 0.96f, rippleAlpha * 0.6f);
                        addPixelQuad(impact.x + 3, impact.y, 1, 1, 0.75f, 0.88f, 0.96f, rippleAlpha * 0.6f);
                        addPixelQuad(impact.x, impact.y - 2, 1, 1, 0.75f, 0.88f, 0.96f, rippleAlpha * 0.6f);
                        addPixelQuad(impact.x, impact.y + 2, 1, 1, 0.75f, 0.88f, 0.96f, rippleAlpha * 0.6f);
                    }

                    // Render the splash droplet while it is above the impact point
                    if (impact.splashY < impact.y) {
                        // Drawn only while the droplet is above the water line; with gravity 160 a
                        // droplet launched at 80 px/s stays up for a full second, longer than any
                        // life, so it may vanish in mid-air.
                        addPixelQuad((int)impact.x, (int)impact.splashY, 1, 1, 0.92f, 0.96f, 1.0f, (1.0f - t) * 0.9f);
                    }
                }
            } else {
                float alpha;
                // Ground impacts stay fully opaque for the first 65% of life and then fade
                // linearly, e.g. t = 0.825 gives alpha 0.5.
                if (t < 0.65f) {
                    alpha = 1.0f;
                } else {
                    alpha = 1.0f - ((t - 0.65f) / 0.35f);
                }

                // Pure White 3x3 Cross Flash for the first 50ms on impact
                if (impact.age < 0.05f) {
                    // Horizontal bar (3x1)
                    addPixelQuad(impact.x - 1, impact.y, 3, 1, 1.0f, 1.0f, 1.0f, 0.95f);
                    // Vertical bar (1x3)
                    addPixelQuad(impact.x, impact.y - 1, 1, 3, 1.0f, 1.0f, 1.0f, 0.95f);
                }

                // White ice shards showing for the first 250ms, then vanishing
                if (impact.age < 0.25f) {
                    // Shard opacity is derived from age across the 0.25 s window via
                    // Interpolation.easeOut; shards are never drawn after that window.
                    float shardAlpha = Interpolation.easeOut(impact.age, 0.25f, 1.0f, 0.95f);
                    for (int j = 0; j < impact.shardCount; j++) {
                        // Make the shard look like a tiny crystal of ice (light and semi-transparent)
                        addPixelQuad((int) impact.shardX[j], (int) impact.shardY[j], 1, 1, 0.92f, 0.97f, 1.0f, shardAlpha);
                    }
                }

                // The pellet is drawn at its current bounced position, truncated to whole pixels,
                // while the flash and ripple stay at the fixed impact point.
                int ix = (int) impact.bx;
                int iy = (int) impact.by;

                if (impact.size == 1) {
                    // Single point of solid white ice
                    addPixelQuad(ix, iy, 1, 1, 0.96f, 0.98f, 1.0f, alpha);
                } else {
                    // Double pixel layout: a compact 2x2 base layer + a solid 1x1 white core
                    addPixelQuad(ix, iy, 2, 2, 0.82f, 0.94f, 1.0f, alpha * 0.85f);
                    // Bright solid white core
                    addPixelQuad(ix, iy, 1, 1, 1.0f, 1.0f, 1.0f, alpha);
                }
            }
        }

        // Nothing is submitted when no impact produced a quad.
        if (quadCount > 0) {
            vertices.position(0);
            shader.drawQuadSet(vertices, quadCount);
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * The raw value feeds the spawn envelope and can fall to 0, while the working value is floored
     * at 0.1 so rate shaping and size choice never see zero.
     */
    public void setIntensity(float intensity) {
        this.rawIntensity = Math.max(0.0f, Math.min(1.0f, intensity));
        this.intensity = Math.max(0.1f, Math.min(1.0f, intensity));
    }

    @Override
    public void update() {
        // Ages and moves live impacts first, then spawns, so new impacts are not advanced on their
        // first frame.
        super.update();
        float dt = Game.elapsed;
        // A zero or negative frame time (e.g. while paused) changes nothing.
        if (dt <= 0.0f) {
            return;
        }

        Level level = Dungeon.level;
        // Spawning needs the level map, so updates pause entirely while no level is loaded.
        if (level == null) {
            return;
        }

        if (soundCooldown > 0.0f) {
            soundCooldown -= dt;
        }

        for (int i = 0; i < MAX_IMPACTS; i++) {
            Impact impact = impacts[i];
            if (!impact.active) {
                continue;
            }

            // Expired impacts free their slot here, making it available to spawnImpact in the same
            // frame.
            impact.age += dt;
            if (impact.age >= impact.life) {
                impact.active = false;
                continue;
            }

            if (impact.isWater) {
                // Update water ripple
                float gravity = 160.0f;
                // Only the droplet is simulated for water; the impact point itself never moves.
                impact.splashVy += gravity * dt;
                impact.splashY += impact.splashVy * dt;
                impact.rippleRadius += 8.0f * dt;
            } else {
                // Update hail shards
                for (int j = 0; j < impact.shardCount; j++) {
                    // Shards have no floor and keep falling under gravity until the 0.25 s draw
                    // window ends.
                    impact.shardX[j] += impact.shardVx[j] * dt;
                    // Add a gentle gravity acceleration to shards
                    impact.shardVy[j] += 160.0f * dt;
                    impact.shardY[j] += impact.shardVy[j] * dt;
                }

                // Update main falling hail particle
                if (!impact.resting) {
                    // Stronger gravity than the shards gives the pellet a short, snappy hop.
                    float g = 220.0f;
                    impact.bx += impact.bvx * dt;
                    impact.bvy += g * dt;
                    impact.by += impact.bvy * dt;

                    // Bounce rebound off the impact floor
                    if (impact.by >= impact.y) {
                        // Reaching the impact line clamps the pellet to it; the first contact
                        // rebounds, the second one ends all motion.
                        impact.by = impact.y;
                        impact.bounceCount++;
                        if (impact.bounceCount == 1) {
                            // First bounce - bounce upward slightly
                            impact.bvy = -impact.bvy * 0.4f;
                            // The rebound keeps 40% of the vertical and 60% of the horizontal
                            // speed, e.g. landing at 60 px/s rebounds at 24 px/s upward.
                            impact.bvx *= 0.6f;
                        } else {
                            // Second impact – completely settle
                            impact.resting = true;
                            // Once resting, the pellet stays at the impact line for the rest of
                            // its life.
                            impact.bvx = 0;
                            impact.bvy = 0;
                        }
                    }
                }
            }
        }

        // Existing impacts have already been updated above, so they finish normally while spawning
        // is switched off.
        float envelope = WeatherSpawnBudget.envelope(rawIntensity);
        if (envelope <= 0.005f) {
            // Weather is turning off; reset the spawn timer so respawn starts clean.
            spawnTimer = 0.0f;
            return;
        }

        // Raising intensity to the power 1.8 weakens low settings, e.g. 0.5 becomes about 0.287
        // while 1.0 stays 1.0, before it feeds the rate interpolation.
        float shaped = (float) Math.pow(intensity, 1.8f);
        float spawnRate = Interpolation.easeRange(shaped, 190.0f, 18.0f, envelope);
        spawnTimer += dt;
        // interval is the time between spawns in seconds at the current rate.
        float interval = 1.0f / spawnRate;

        Camera camera = camera();
        if (camera == null) {
            return;
        }

        int levelWidth = level.width();
        int levelHeight = level.height();
        // Whole intervals accumulated in spawnTimer become spawns, capped at eight; e.g. interval
        // 0.01 and timer 0.1 give ten, trimmed to eight.
        int spawnCount = Math.min(MAX_SPAWNS_PER_FRAME, (int) (spawnTimer / interval));
        if (spawnCount <= 0) {
            return;
        }
        // The leftover time is capped at one interval so a capped or stalled frame does not leave
        // a backlog; in the example 0.02 s left over becomes 0.01.
        spawnTimer = Math.min(spawnTimer - spawnCount * interval, interval);

        for (int i = 0; i < spawnCount; i++) {
            // Up to three random points in the camera view are tried for each spawn; if all three
            // are rejected, that spawn is skipped.
            for (int tries = 0; tries < 3; tries++) {
                float worldX = camera.scroll.x + Random.Float(camera.width);
                float worldY = camera.scroll.y + Random.Float(camera.height);
                // World pixels are divided by 16 to find the tile; points off the level are
                // rejected.
                int cellX = (int) (worldX / 16.0f);
                int cellY = (int) (worldY / 16.0f);
                if (cellX < 0 || cellX >= levelWidth || cellY < 0 || cellY >= levelHeight) {
                    continue;
                }

                int cell = cellY * levelWidth + cellX;
                // Water comes either from the tile type itself or from the level's per-cell water
                // flags, when that array exists.
                boolean onWater = level.map[cell] == Terrain.WATER || (level.water != null && level.water[cell]);
                int tile = level.map[cell];
                // The bounds check on flags runs first and short-circuits the index; water tiles
                // bypass the passability rule.
                if ((tile >= Terrain.flags.length || (Terrain.flags[tile] & Terrain.PASSABLE) == 0) && !onWater) {
                    continue;
                }
                // Chasm and wall tiles are excluded even when they are water or passable.
                if (tile == Terrain.CHASM || tile == Terrain.WALL) {
                    continue;
                }

                spawnImpact(worldX, worldY, onWater);
                break;
            }
        }
    }
}
