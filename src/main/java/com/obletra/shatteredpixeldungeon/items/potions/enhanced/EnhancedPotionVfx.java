/*
 * Draws the pixel-art effects for enhanced potions: shatter bursts, a whirlwind, a levitation
 * wave, a flame explosion, an ice-shard volley, and two auras that stay on a character while a
 * buff lasts. Each public play or attach call checks that the game can render and the target is
 * valid, then queues the work on the render thread through Game.runOnRenderThread. The work builds
 * a QuadVfxVisual subclass and registers a second PixelQuads layer through GameScene.floorEffect
 * before adding the visual through GameScene.effect. On every update each visual fills QuadBuf
 * buffers from its elapsed time and uploads them, and it erases both layers when its time runs
 * out. Hash-based pseudo-random helpers give every particle the same parameters on every frame, so
 * no random state is stored.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.badlogic.gdx.Gdx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Weightlessness;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Flare;
import com.obletra.shatteredpixeldungeon.effects.PixelQuads;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.BlastParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.PoisonParticle;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.ConeAOE;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Static-only holder. Shared state is limited to the two aura maps below, which the attach, detach
 * and aura update code all read and change.
 */
public final class EnhancedPotionVfx {

    /**
     * One shadow aura per character. Attach code reuses a live entry instead of stacking a second
     * aura. The aura removes its own entry with remove(key, value) when it ends, so a newer aura
     * stored for the same character is not dropped by mistake.
     */
    private static final WeakHashMap<Char, ShadowWalkAura> SHADOW_AURAS = new WeakHashMap<>();
    /**
     * One weightlessness aura per character, kept in the same way as the shadow map. Detach reads
     * it so it can stop the aura or reset the sprite lift directly.
     */
    private static final WeakHashMap<Char, WeightlessnessAura> WEIGHTLESS_AURAS = new WeakHashMap<>();

    /**
     * Out-of-range cells and cells outside the hero's field of view are dropped silently with no
     * visual. Otherwise the visual is built later on the render thread, and it checks canRender a
     * second time there.
     */
    public static void playWhirlwind(int cell) {
        if (!canRender() || cell < 0 || cell >= Dungeon.level.length() || !Dungeon.level.heroFOV[cell]) return;

        Game.runOnRenderThread(() -> runWhirlwind(cell));
    }

    public static void playToxicGasShatter(int cell) {
        if (!canRender() || cell < 0 || cell >= Dungeon.level.length() || !Dungeon.level.heroFOV[cell]) return;

        Game.runOnRenderThread(() -> runToxicGasShatter(cell));
    }

    public static void playLevitationUpdraft(int cell) {
        if (!canRender() || cell < 0 || cell >= Dungeon.level.length() || !Dungeon.level.heroFOV[cell]) return;

        Game.runOnRenderThread(() -> runLevitationUpdraft(cell));
    }

    /**
     * Unlike the other play methods there is no bounds or field-of-view check, and the callback
     * always reaches a caller. When nothing can be drawn or the cone has no rays, it runs at once
     * on the calling thread. Otherwise IceVolleyVisual or runIceShardVolley invokes it later on
     * the render thread.
     */
    public static void playIceShardVolley(int cell, ConeAOE cone, Callback callback) {
        if (!canRender() || cone == null || cone.rays.isEmpty()) {
            if (callback != null) callback.call();
            return;
        }

        Game.runOnRenderThread(() -> runIceShardVolley(callback, cell, cone));
    }

    public static void playLiquidFlameExplosion(int cell) {
        if (!canRender() || cell < 0 || cell >= Dungeon.level.length() || !Dungeon.level.heroFOV[cell]) return;

        Game.runOnRenderThread(() -> runLiquidFlameExplosion(cell));
    }

    public static void playPheromoneShatter(int cell) {
        if (!canRender() || cell < 0 || cell >= Dungeon.level.length() || !Dungeon.level.heroFOV[cell]) return;

        Game.runOnRenderThread(() -> runPheromoneShatter(cell));
    }

    /**
     * Only queues the attach. The sprite and its parent are checked again when the queued task
     * runs, because either can disappear before then.
     */
    public static void attachShadowWalk(Char ch) {
        if (!canRender() || ch == null || ch.sprite == null) return;
        Game.runOnRenderThread(() -> runShadowWalkAttach(ch));
    }

    /**
     * Runs on the calling thread and only sets a volatile flag that the aura reads in its next
     * update. If the queued attach has not run yet there is no map entry and nothing happens here;
     * the aura still starts its exit once its update finds no ShadowWalk buff.
     */
    public static void detachShadowWalk(Char ch) {
        if (ch == null) return;
        ShadowWalkAura aura = SHADOW_AURAS.get(ch);
        if (aura != null) {
            aura.requestStop();
        }
    }

    /**
     * Same queued pattern as attachShadowWalk, for the weightlessness aura.
     */
    public static void attachWeightlessness(Char ch) {
        if (!canRender() || ch == null || ch.sprite == null) return;
        Game.runOnRenderThread(() -> runWeightlessnessAttach(ch));
    }

    /**
     * With a live aura, the exit fade lowers the lift gradually. Without one, nothing else will
     * undo the lift, so it is reset to 0 here.
     */
    public static void detachWeightlessness(Char ch) {
        if (ch == null) return;
        WeightlessnessAura aura = WEIGHTLESS_AURAS.get(ch);
        if (aura != null) {
            aura.requestStop();
        } else if (ch.sprite != null) {
            ch.sprite.lift = 0;
        }
    }

    /**
     * Runs on the render thread. If an aura for this character is still alive, including one that
     * is fading out, it is resumed so only one aura exists per character. Otherwise a new aura is
     * stored and its two layers are registered.
     */
    private static void runShadowWalkAttach(Char ch) {
        if (!canRender() || ch.sprite == null || ch.sprite.parent == null) {
            return;
        }

        WeakHashMap<Char, ShadowWalkAura> map = SHADOW_AURAS;
        ShadowWalkAura aura = map.get(ch);
        if (aura != null && aura.alive) {
            aura.resumeFromExit();
        } else {
            aura = new ShadowWalkAura(ch);
            map.put(ch, aura);
            // The dark layer is registered through floorEffect and the aura itself through effect,
            // so the dark pixels and the glow pixels go to separate groups; the aura's kill erases
            // both.
            GameScene.floorEffect(aura.darkLayer);
            GameScene.effect(aura);
        }
    }

    /**
     * Same resume-or-create logic as the shadow aura, with the ground shadow as the floor layer.
     */
    private static void runWeightlessnessAttach(Char ch) {
        if (!canRender() || ch.sprite == null || ch.sprite.parent == null) {
            return;
        }

        WeakHashMap<Char, WeightlessnessAura> map = WEIGHTLESS_AURAS;
        WeightlessnessAura aura = map.get(ch);
        if (aura != null && aura.alive) {
            aura.resumeFromExit();
        } else {
            aura = new WeightlessnessAura(ch);
            map.put(ch, aura);
            GameScene.floorEffect(aura.groundShadow);
            GameScene.effect(aura);
        }
    }

    /**
     * canRender is checked again because state can change between queuing and running. The
     * callback is still honoured when drawing is skipped, so the caller's follow-up logic runs.
     */
    private static void runIceShardVolley(Callback callback, int cell, ConeAOE cone) {
        if (!canRender()) {
            if (callback != null) callback.call();
            return;
        }

        IceVolleyVisual visual = new IceVolleyVisual(cell, cone, callback);
        GameScene.floorEffect(visual.groundFrost);
        GameScene.effect(visual);
    }

    /**
     * Fire-and-forget visual. It erases itself after 0.5 s or when the level is gone.
     */
    private static void runLevitationUpdraft(int cell) {
        if (!canRender()) return;

        LevitationWaveVisual visual = new LevitationWaveVisual(cell);
        GameScene.floorEffect(visual.groundWave);
        GameScene.effect(visual);
    }

    /**
     * A camera shake, a flare and a burst of particles fire once here. LiquidFlameVisual then
     * animates for up to 0.9 s on three layers: ground glow, smoke and fire.
     */
    private static void runLiquidFlameExplosion(int cell) {
        if (!canRender()) return;

        PixelScene.shake(3f, 0.25f);

        PointF pos = DungeonTilemap.tileCenterToWorld(cell);
        int origin = 0xFFAA44;

        Gizmo emitter = GameScene.emitter();
        // The flare is shown in the parent of the scene emitter, so it is skipped when no emitter
        // exists or the emitter is not attached.
        if (emitter != null && emitter.parent != null) {
            new Flare(8, 34).color(origin, true).show(emitter.parent, pos, 0.22f);
        }

        CellEmitter.center(cell).burst(BlastParticle.FACTORY, 14);

        LiquidFlameVisual visual = new LiquidFlameVisual(cell);
        GameScene.floorEffect(visual.groundGlow);
        // The smoke layer is added as its own effect before the visual that holds the fire pixels;
        // the visual's kill erases it.
        GameScene.effect(visual.smokeLayer);
        GameScene.effect(visual);
    }

    /**
     * One-shot effect with no animated visual: a flare plus two speck bursts at the cell.
     */
    private static void runPheromoneShatter(int cell) {
        if (!canRender()) return;

        PointF pos = DungeonTilemap.tileCenterToWorld(cell);
        int hotA = 0xFF72C0;

        Gizmo emitter = GameScene.emitter();
        if (emitter != null && emitter.parent != null) {
            new Flare(6, 26).color(hotA, true).show(emitter.parent, pos, 0.26f);
        }

        CellEmitter.center(cell).burst(Speck.factory(126), 10);
        CellEmitter.center(cell).burst(Speck.factory(2), 6);
    }

    /**
     * Splash particles at the cell, then specks on each walkable in-map cell of the 3×3 block.
     */
    private static void runToxicGasShatter(int cell) {
        if (!canRender()) return;

        CellEmitter.center(cell).burst(PoisonParticle.SPLASH, 14);

        // NEIGHBOURS9 includes offset 0, so the centre cell gets 5 specks and each open neighbour
        // gets 2.
        for (int offset : PathFinder.NEIGHBOURS9) {
            int target = cell + offset;
            if (Dungeon.level.insideMap(target) && !Dungeon.level.solid[target]) {
                CellEmitter.center(target).burst(Speck.factory(127), offset == 0 ? 5 : 2);
            }
        }

        PointF pos = DungeonTilemap.tileCenterToWorld(cell);
        int toxicGreen = 0x40EE68;

        Gizmo emitter = GameScene.emitter();
        if (emitter != null && emitter.parent != null) {
            new Flare(6, 24).color(toxicGreen, true).show(emitter.parent, pos, 0.22f);
        }
    }

    /**
     * The floor layer holds the ground ring, the cup shadow and the back halves of the funnel; the
     * visual holds the front halves.
     */
    private static void runWhirlwind(int cell) {
        if (!canRender()) return;

        WhirlwindVisual visual = new WhirlwindVisual(cell);
        GameScene.floorEffect(visual.groundAndBack);
        GameScene.effect(visual);
    }

    /**
     * Every entry point and queued task checks this. Without a libGDX application or a loaded
     * level there is nothing to draw into, and the level arrays used for bounds checks would be
     * missing.
     */
    private static boolean canRender() {
        return Gdx.app != null && Dungeon.level != null;
    }

    /**
     * Builds a fade-in and fade-out curve. It smoothsteps up from 0 over [0, rise], stays at that
     * value through hold, then multiplies by ((fall - t) / (fall - hold))^p clamped to [0, 1]. A
     * rise of 0 or less skips the fade-in, and the 0.00001 floor avoids division by zero when fall
     * equals hold.
     */
    private static double envelope(double t, double rise, double hold, double fall, double p) {
        double a = rise <= 0 ? 1.0 : smoothstep(0.0, rise, t);
        if (t <= hold) return a;
        // Example: envelope(0.7, 0.2, 0.4, 1.0, 1.6) rises fully by 0.2, then (1 - 0.7) / (1 -
        // 0.4) = 0.5, and 0.5^1.6 ≈ 0.33.
        return a * Math.pow(clamp01((fall - t) / Math.max(0.00001, fall - hold)), p);
    }

    /**
     * Envelope for progress values normalised to 0..1; the fall ends at 1, so the result reaches 0
     * at t = 1.
     */
    private static double bellEnvelope(double t, double rise, double hold, double p) {
        return envelope(t, rise, hold, 1.0, p);
    }

    /**
     * 0 at t = 0 and 1 from t = edge onward. Example: smoothRamp(0.28, 0.14) = 0.5.
     */
    private static double smoothRamp(double edge, double t) {
        return smoothstep(0.0, edge, t);
    }

    /**
     * Cubic Hermite 3t² − 2t³ on the clamped position. Its slope is 0 at both ends, so ramps start
     * and stop without a jump.
     */
    private static double smoothstep(double edge0, double edge1, double x) {
        double t = clamp01((x - edge0) / Math.max(0.00001, edge1 - edge0));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp01(double v) {
        return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
    }

    /**
     * Used only by drawPixelBlastLobe, where its low 8 bits decide which low-heat pixels survive
     * the dither. Changing the z epoch reshuffles the pattern.
     */
    private static int spatialHash(int x, int y, int z) {
        // Cheap integer hash of a 3D coordinate.
        int h = x * 73856093 ^ y * 19349663 ^ z;
        h = (h ^ (h >>> 13)) * 1274126177;
        return h ^ (h >>> 16);
    }

    /**
     * Deterministic: the same seed always gives the same value in [0, 1] inclusive. Each effect
     * derives particle angles, delays and lifetimes from fixed seeds, so a particle keeps its
     * parameters from frame to frame without any stored state.
     */
    private static double rand01(int seed) {
        int h = seed * 73856093 ^ 0x9e3779b9;
        h = (h ^ (h >>> 16)) * 73244475;
        h = (h ^ (h >>> 16)) * 73244475;
        h = h ^ (h >>> 16);
        // Keeps the low 16 bits of the mixed hash, so the result has 65536 steps between 0 and 1.
        return (h & 0xFFFF) / 65535.0;
    }

    /**
     * Base for every animated effect. It is a zero-size Visual that does no geometry of its own;
     * it draws its PixelQuads, which its subclass refills each frame with world-space pixel quads.
     * The constructor flag sets lightMode on these main quads.
     */
    public abstract static class QuadVfxVisual extends Visual {

        protected final PixelQuads quads = new PixelQuads();

        public QuadVfxVisual(boolean smooth) {
            // Position and size stay zero because the quads carry their own world coordinates.
            super(0f, 0f, 0f, 0f);
            quads.lightMode = smooth;
        }

        /**
         * Draws through the main game camera whenever it exists, so world-space coordinates line
         * up with the dungeon.
         */
        @Override
        public Camera camera() {
            return Camera.main == null ? super.camera() : Camera.main;
        }

        @Override
        public void draw() {
            // Only the quads are drawn; the Visual's own geometry is never rendered.
            if (visible) {
                quads.draw(camera());
            }
        }

        /**
         * Visible only while a camera exists and every parent up the chain is visible.
         */
        @Override
        public boolean isVisible() {
            return visible && camera() != null && (parent == null || parent.isVisible());
        }

        /**
         * Clears the quads so nothing stale is drawn after kill. Subclasses override this to erase
         * their separate floor layers as well.
         */
        @Override
        public void kill() {
            super.kill();
            quads.clear();
        }

        /**
         * Releases the quad resources held by PixelQuads when the visual is destroyed.
         */
        @Override
        public void destroy() {
            super.destroy();
            quads.release();
        }
    }

    /**
     * Growable flat buffer of quads, rebuilt from scratch every frame by clear followed by add or
     * px calls, then handed to PixelQuads in one upload.
     */
    public static final class QuadBuf {

        /**
         * Eight doubles per quad: x, y, width, height, red, green and blue as 0–255 values, then
         * alpha in 0..1. count is the number of filled quads, not of doubles.
         */
        double[] data;
        int count;

        /**
         * Capacity is at least 32 quads; the constructor argument only pre-sizes the buffer for a
         * typical frame.
         */
        public QuadBuf(int initialQuads) {
            data = new double[Math.max(32, initialQuads) * 8];
        }

        /**
         * Keeps the array, so per-frame rebuilding does not allocate once the buffer has grown to
         * its steady size.
         */
        public void clear() {
            count = 0;
        }

        /**
         * The quad is dropped when alpha is 0.012 or less, or when width or height is 0.1 or less.
         * Many pixels at the faint ends of a fade therefore never reach the GPU.
         */
        public void add(double x, double y, double w, double h, int r, int g, int b, double a) {
            if (a <= 0.012 || w <= 0.1 || h <= 0.1) return;
            int i = count * 8;
            // A single doubling is always enough, because the capacity is a multiple of 8 of at
            // least 256 and each add needs only 8 slots.
            if (i + 8 > data.length) grow();
            data[i++] = x;
            data[i++] = y;
            data[i++] = w;
            data[i++] = h;
            data[i++] = r;
            data[i++] = g;
            data[i++] = b;
            // Alpha is clamped to [0, 1] because callers multiply several factors together without
            // clamping.
            data[i] = Math.min(1.0, Math.max(0.0, a));
            count++;
        }

        /**
         * Snaps the point to the nearest whole pixel and emits a 1×1 quad, so fractional positions
         * still land on the pixel grid.
         */
        public void px(double x, double y, int r, int g, int b, double a) {
            add(Math.round(x), Math.round(y), 1.0, 1.0, r, g, b, a);
        }

        /**
         * Copies only the filled part; the rest of the new array is written on later adds.
         */
        private void grow() {
            double[] n = new double[data.length * 2];
            System.arraycopy(data, 0, n, 0, count * 8);
            data = n;
        }

        /**
         * Passes the whole backing array with the live quad count, so entries past count are
         * ignored. An empty buffer uploads zero quads, which is how effects blank a layer.
         */
        public void uploadTo(PixelQuads quads) {
            quads.upload(data, count, 1f);
        }
    }

    /**
     * Aura for a character under ShadowWalk: a shadow pool where it started, a dark blot under its
     * feet, ghost copies and a braided trail along its recent path, and a rim outline. Dark pixels
     * go to darkLayer; the blue glow goes to this visual's own quads, which use lightMode true.
     */
    public static final class ShadowWalkAura extends QuadVfxVisual {

        /**
         * Floor-registered layer with lightMode false, so its dark pixels are drawn separately
         * from the glow quads.
         */
        final PixelQuads.Layer darkLayer = new PixelQuads.Layer();
        private final QuadBuf darkBuf = new QuadBuf(420);
        private final QuadBuf glowBuf = new QuadBuf(380);
        private final Char ch;
        /**
         * Sprite centre at creation. The opening pool stays drawn here even if the character moves
         * away during the first 0.42 s.
         */
        private final float startX;
        private final float startY;
        private float t = 0f;
        /**
         * Volatile because detachShadowWalk can set it off the render thread, while update reads
         * it on the render thread.
         */
        private volatile boolean stopRequested = false;
        private boolean exiting = false;
        private float exitT = 0f;

        /**
         * Fourteen rows of 11-bit masks. Bit (10 − column) set means that column is filled, so
         * column 0 is the highest bit, and row 0 is drawn at the top. The rim outline and the
         * ghost copies both read these bits.
         */
        private static final int[] SILHOUETTE_SPAN = {
                0x070,
                0x0F8,
                0x0F8,
                0x0F8,
                0x1FC,
                0x1FC,
                0x3FE,
                0x3FE,
                0x1FC,
                0x1FC,
                0x1FC,
                0x1DC,
                0x18C,
                0x18C
        };

        /**
         * Ring of sampled sprite centres, newest at index 0 and shifted down as new samples
         * arrive. hc counts the valid entries, up to 22.
         */
        private final float[] hx = new float[22];
        private final float[] hy = new float[22];
        /**
         * Time gathered since the last position sample; it is reset to 0 on each sample.
         */
        private float sample = 0f;
        private int hc = 0;

        /**
         * Reads ch.sprite.center directly, so a sprite is required; the attach path checks this
         * before construction.
         */
        public ShadowWalkAura(Char ch) {
            super(true);
            this.ch = ch;
            darkLayer.quads.lightMode = false;
            PointF p = ch.sprite.center();
            startX = p.x;
            startY = p.y;
            // Builds a first frame at once, so the aura has content before its first update.
            buildFrame(0f);
        }

        /**
         * The dark layer lives in another group, so it must be erased separately or it would
         * outlive the aura.
         */
        @Override
        public void kill() {
            darkLayer.killAndErase();
            super.kill();
        }

        /**
         * Only raises the flag; the fade-out starts in the next update.
         */
        public void requestStop() {
            stopRequested = true;
        }

        /**
         * Cancels a pending or running exit. t is not reset, so the fade-in is not replayed and
         * the aura comes back at full strength.
         */
        public void resumeFromExit() {
            stopRequested = false;
            exiting = false;
            exitT = 0f;
        }

        /**
         * Each frame either ends the aura at once, moves it through its 0.38 s exit, or rebuilds
         * its pixels. The order matters: the exit is decided before t advances, so the first exit
         * frame already fades.
         */
        @Override
        public void update() {
            super.update();
            if (!alive) return;
            // Character gone, dead, without a sprite, or with a detached sprite: the aura ends at
            // once with no fade, because nothing remains to anchor it.
            if (Dungeon.level == null || ch == null || !ch.isAlive() || ch.sprite == null || ch.sprite.parent == null) {
                // remove(key, value) removes only this aura's entry, never a newer aura registered
                // for the same character.
                SHADOW_AURAS.remove(ch, this);
                darkLayer.killAndErase();
                killAndErase();
                return;
            }

            // Exit starts on an explicit stop or when the buff has ended. The !exiting check keeps
            // exitT from being reset on later frames.
            if (!exiting && (stopRequested || ch.buff(ShadowWalk.class) == null)) {
                exiting = true;
                exitT = 0f;
            }

            float dt = Game.elapsed;
            t += dt;
            if (exiting) {
                exitT += dt;
                // After 0.38 s of exit the aura removes itself from the map, erases both layers
                // and stops.
                if (exitT >= 0.38f) {
                    SHADOW_AURAS.remove(ch, this);
                    darkLayer.killAndErase();
                    killAndErase();
                    return;
                }
            }
            buildFrame(dt);
        }

        /**
         * Rebuilds both buffers from scratch each frame, in this order: position sampling, opening
         * pool, foot blot, ghost copies, rim outline, wall highlight and braided trail. The result
         * is uploaded to the two layers.
         */
        private void buildFrame(float dt) {
            if (ch == null || ch.sprite == null) return;
            PointF c = ch.sprite.center();

            // Record the recent positions used for the afterimages.
            sample += dt;
            // A sample is taken once at least 0.018 s has built up, or when none exists yet, which
            // covers the constructor's dt of 0. At 60 fps, with frames of about 0.0167 s, that is
            // every second frame.
            if (sample >= 0.018f || hc == 0) {
                sample = 0f;
                // Shifts older samples back one slot, dropping the oldest once all 22 are used.
                for (int i = hx.length - 1; i > 0; i--) {
                    hx[i] = hx[i-1];
                    hy[i] = hy[i-1];
                }
                hx[0] = c.x;
                hy[0] = c.y;
                if (hc < hx.length) hc++;
            }

            darkBuf.clear();
            glowBuf.clear();

            // An invisible sprite still uploads the emptied buffers, which blanks the previous
            // frame instead of freezing it.
            if (!ch.sprite.visible) {
                darkBuf.uploadTo(darkLayer.quads);
                glowBuf.uploadTo(quads);
                return;
            }

            // True when the character stands on a solid cell. That turns on the wobbling rim and
            // the vertical highlight below.
            boolean onWall = ch.pos >= 0 && ch.pos < Dungeon.level.length() && Dungeon.level.solid[ch.pos];
            // exitP runs 0..1 over the 0.38 s exit, and fade = (1 − exitP)^1.65. Example: halfway
            // through the exit, 0.5^1.65 ≈ 0.32.
            double exitP = exiting ? clamp01(exitT / 0.38f) : 0.0;
            double fade = exiting ? Math.pow(1.0 - exitP, 1.65) : 1.0;
            // in fades the aura up over its first 0.28 s and is scaled by the exit fade. breath
            // adds a slow 0.68–1.0 pulse on top.
            double in = smoothRamp(0.28f, t) * fade;
            double breath = 0.84 + 0.16 * Math.sin(t * 2.4);
            double alpha = in * breath;

            // Opening pool of shadow at the starting position
            if (t < 0.42f) {
                // opening runs 0..1 over the first 0.42 s. The pool's radii swell and shrink with
                // pulse, and its strength follows the seep envelope.
                double opening = t / 0.42;
                double seep = bellEnvelope(opening, 0.16, 0.36, 1.65);
                double pulse = 0.35 + 0.65 * Math.sin(Math.PI * opening * 0.8);
                double rx = 9.0 * pulse;
                double ry = 4.2 * pulse;
                double oa = seep * 0.48 * fade;
                for (int py = -5; py <= 5; py++) {
                    for (int px = -10; px <= 10; px++) {
                        // Normalised ellipse distance. Pixels with dd ≤ 1 are inside the pool and
                        // get darker toward the centre; the max(1, …) guard keeps the radii from
                        // dropping below 1 px.
                        double dd = Math.pow(px / Math.max(1.0, rx), 2) + Math.pow(py / Math.max(1.0, ry), 2);
                        if (dd <= 1.0) {
                            double aa = (1.0 - dd) * oa;
                            darkBuf.px(startX + px, startY + 5.0 + py, 20, 16, 42, aa);
                            // A ring near the pool's edge, dd from 0.68 to 0.95, also gets a faint
                            // glow pixel.
                            if (dd > 0.68 && dd <= 0.95) {
                                glowBuf.px(startX + px, startY + 5.0 + py, 96, 126, 206, aa * 0.29411764705882354);
                            }
                        }
                    }
                }
                // Eighteen motes rise from the pool. Each has a fixed life of 0.28–0.42 s and a
                // start delay of 0–0.09 s taken from its seed, and it is skipped outside that
                // window.
                for (int i = 0; i < 18; i++) {
                    int seed = i * 7;
                    double life = 0.28 + rand01(seed + 404) * 0.14;
                    double delay = rand01(seed + 405) * 0.09;
                    double since = t - delay;
                    if (since < 0.0 || since > life) continue;
                    double tt = since / life;
                    // Horizontal spread is ±5.5 px and narrows by 35% as the mote rises 10–17 px.
                    // A sine drift of ±1 px sways it.
                    double side = (rand01(seed + 406) - 0.5) * 11.0;
                    double rise = (10.0 + 7.0 * rand01(seed + 408)) * tt;
                    double drift = Math.sin(tt * 5.0 + rand01(seed + 407) * 6.28) * 1.0;
                    double px = startX + side * (1.0 - tt * 0.35) + drift;
                    double py = startY + 5.0 - rise;
                    double aa = bellEnvelope(tt, 0.20, 0.40, 1.60) * 0.45 * fade;
                    darkBuf.px(px, py, 28, 22, 58, aa * 0.8627450980392157);
                    // Every fourth mote (i = 0, 4, 8, 12, 16) adds a glow pixel as well.
                    if (i % 4 == 0) glowBuf.px(px, py, 105, 138, 216, aa * 0.35294117647058826);
                }
            }

            // Dark blot under the feet
            for (int y = -2; y <= 2; y++) {
                // 13×5 ellipse centred 5 px below the sprite centre. Its alpha falls off toward
                // the edge and follows in and the breathing pulse.
                for (int x = -6; x <= 6; x++) {
                    double d = Math.pow(x / 6.0, 2) + Math.pow(y / 2.2, 2);
                    if (d <= 1.0) {
                        darkBuf.px(c.x + x, c.y + 5.0 + y, 18, 15, 38, (1.0 - d) * 0.42 * alpha);
                    }
                }
            }

            // Ghost copies come from samples 3, 6 and 9 when that much history exists. Their alpha
            // is (1 − h/12) × 0.26, which gives 0.195, 0.13 and 0.065 before the fade-in.
            for (int h = 3; h <= Math.min(hc - 1, 9); h += 3) {
                // A sample within 2 px of the current centre is skipped, so a character standing
                // still shows no ghost copies.
                if (Math.hypot(hx[h] - c.x, hy[h] - c.y) < 2.0) continue;
                double a = (1.0 - h / 12.0) * 0.26 * in;
                drawGhostSilhouette(hx[h], hy[h], a, t - h * 0.018f);
            }

            // Rim pixels around the silhouette; it wobbles while inside a wall.
            double stretch = onWall ? 0.65 : 0.0;
            // The 11×14 mask is placed with its top-left corner at centre minus (5, 7), which puts
            // the sprite centre near the mask's middle.
            int ox = (int)Math.round(c.x - 5.0);
            int oy = (int)Math.round(c.y - 7.0);

            for (int y = 0; y < SILHOUETTE_SPAN.length; y++) {
                int mask = SILHOUETTE_SPAN[y];
                // On a wall each row shifts by round(0.65 × sin), which is only −1, 0 or +1 pixel.
                // Off a wall the shear is 0.
                int shear = stretch > 0 ? (int)Math.round(Math.sin(t * 7.5 + y * 0.55) * stretch) : 0;
                // Rim strength rises from 0.72 on the top row to 1.0 on the bottom row.
                double rowAlpha = 0.72 + 0.28 * (y / (double)(SILHOUETTE_SPAN.length - 1));
                for (int x = 0; x < 11; x++) {
                    int srcX = 10 - x;
                    if (((mask >> srcX) & 1) == 0) continue;

                    // A rim pixel goes outside each filled bit whose left or right neighbour is
                    // empty or past the mask edge. The up check adds one above a filled bit whose
                    // bit in the row above is empty. No rim is drawn below.
                    boolean left = x == 0 || ((mask >> (10 - (x - 1))) & 1) == 0;
                    boolean right = x == 10 || ((mask >> (10 - (x + 1))) & 1) == 0;
                    boolean up = y == 0 || ((SILHOUETTE_SPAN[y - 1] >> srcX) & 1) == 0;

                    if (left) emitRimPx(ox + x + shear - 1, oy + y, alpha * rowAlpha);
                    if (right) emitRimPx(ox + x + shear + 1, oy + y, alpha * rowAlpha);
                    if (up) emitRimPx(ox + x + shear, oy + y - 1, alpha * rowAlpha);
                }
            }

            // Flickering vertical highlight while inside a wall
            if (onWall) {
                // Fifteen glow pixels run in a vertical line from 8 px above to 6 px below the
                // centre. Each is jittered sideways by up to 1.1 px and fades toward the ends.
                for (int x = -7; x <= 7; x++) {
                    double edge = Math.abs(x) / 8.0;
                    glowBuf.px(Math.sin(t * 14.0 + x * 0.65) * 1.1 + c.x, c.y + x - 1.0, 124, 158, 232, (1.0 - edge) * in * 0.34509803921568627);
                }
            }

            // Ghostly braided afterimage. It is dark first; the blue is only
            // a thin edge color so the aura reads as shadow, not a glow.
            for (int h = 2; h < hc; h += 2) {
                // Every second sample forms the trail. As with the ghost copies, samples close to
                // the current centre are skipped, so no trail appears at rest.
                if (Math.hypot(hx[h] - c.x, hy[h] - c.y) < 1.5) continue;
                // u is near 1 for recent samples and falls with age; walk = h/22 is the reverse
                // and drives how far each point floats up.
                double u = 1.0 - h / (double)hx.length;
                double walk = 1.0 - u;
                double sway = Math.sin(t * 5.0 + h * 1.4) * 0.8;
                // Older points float up to 5.5 px higher. During the exit all of them rise a
                // further 2.5 px at most.
                double lift = 2.5 * exitP + 5.5 * walk;
                // Alternating ±2 px sideways by h % 4 and −1.4, 0 or +1.4 px vertically by h % 3
                // make the braided look.
                double px = sway + (hx[h] + (h % 4 == 0 ? -2.0 : 2.0));
                double py = (h % 3 - 1) * 1.4 + hy[h] - lift;
                double a = bellEnvelope(walk, 0.18, 0.42, 1.65) * 0.42 * in;
                darkBuf.px(px, py, 24, 19, 48, a * 0.8235294117647058);
                // The more recent points, u > 0.45 (h ≤ 12 here), get a second, lighter dark pixel
                // one step to the right.
                if (u > 0.45) darkBuf.px(px + 1.0, py, 34, 28, 66, a * 0.5098039215686274);
                if (h % 6 == 0) {
                    glowBuf.px(px, py, 108, 138, 214, a * 0.29411764705882354);
                }
            }

            darkBuf.uploadTo(darkLayer.quads);
            glowBuf.uploadTo(quads);
        }

        /**
         * Draws one ghost copy of the mask into both buffers. Each row is sheared by at most one
         * pixel and the alpha fades toward the bottom rows.
         */
        private void drawGhostSilhouette(float x, float y, double a, float tt) {
            int ox = (int)Math.round(x - 5.0);
            int oy = (int)Math.round(y - 7.0);
            for (int row = 0; row < SILHOUETTE_SPAN.length; row++) {
                int mask = SILHOUETTE_SPAN[row];
                // Shear is round(0.65 × sin), so each row shifts by −1, 0 or +1 pixel.
                int shear = (int)Math.round(Math.sin(tt * 9.0 + row * 0.65) * 0.65);
                double heightFade = row / (double)(SILHOUETTE_SPAN.length - 1);
                // The top 45% of rows keep full alpha. Below that it drops 1.35 per unit of height
                // to a floor of 0.12; the bottom row ends at 1 − 0.55 × 1.35 ≈ 0.26.
                double rowA = a * (heightFade <= 0.45 ? 1.0 : Math.max(0.12, 1.0 - (heightFade - 0.45) * 1.35));
                int runStart = -1;
                int runLen = 0;
                // Merge horizontal runs so old ghosts cost fewer quads.
                for (int col = 0; col <= 11; col++) {
                    // Column 11 counts as empty, so a run that reaches the right edge is still
                    // flushed.
                    boolean on = col < 11 && ((mask >> (10 - col)) & 1) == 1;
                    if (on) {
                        if (runStart == -1) runStart = col;
                        runLen++;
                    } else if (runStart != -1) {
                        // Each horizontal run becomes one quad per buffer instead of one quad per
                        // pixel; the glow copy uses 45% of the row alpha.
                        darkBuf.add(ox + runStart + shear, oy + row, runLen, 1.0, 58, 78, 165, rowA);
                        glowBuf.add(ox + runStart + shear, oy + row, runLen, 1.0, 96, 128, 218, rowA * 0.45);
                        runStart = -1;
                        runLen = 0;
                    }
                }
            }
        }

        /**
         * One rim pixel: dark at 40% of the given alpha, plus a faint glow.
         */
        private void emitRimPx(int x, int y, double alpha) {
            darkBuf.add(x, y, 1.0, 1.0, 22, 18, 46, alpha * 0.4);
            glowBuf.add(x, y, 1.0, 1.0, 92, 118, 198, alpha * 0.17254901960784313);
        }
    }

    /**
     * Aura for a Weightlessness buff. It raises the sprite through CharSprite.lift and draws a
     * shrinking floor shadow, a pale ring and rising air bubbles. This visual's own quads use
     * lightMode false. It changes shared sprite state, so every way it can end resets lift to 0.
     */
    public static final class WeightlessnessAura extends QuadVfxVisual {

        /**
         * Floor-registered layer for the dark shadow and the ring; the bubbles go to this visual's
         * own quads.
         */
        final PixelQuads.Layer groundShadow = new PixelQuads.Layer();
        private final QuadBuf shadowBuf = new QuadBuf(96);
        private final QuadBuf airBuf = new QuadBuf(32);
        private final Char ch;
        private float t = 0f;
        /**
         * Volatile because detachWeightlessness can set it off the render thread.
         */
        private volatile boolean stopRequested = false;
        private boolean exiting = false;
        private float exitT = 0f;
        /**
         * Lift on the last frame before the exit began. The exit scales this value down instead of
         * recomputing the bob.
         */
        private double lastLift = 0.0;

        /**
         * buildFrame(0) already writes sprite.lift, which is 0 at t = 0, and uploads the first
         * empty or near-empty frame.
         */
        public WeightlessnessAura(Char ch) {
            super(false);
            this.ch = ch;
            groundShadow.quads.lightMode = false;
            buildFrame(0f);
        }

        /**
         * Resets the lift before the layers are erased, so the sprite never stays floating after
         * the aura ends.
         */
        @Override
        public void kill() {
            restoreSprite();
            groundShadow.killAndErase();
            super.kill();
        }

        /**
         * destroy resets the lift as well, covering removal paths that go through destroy instead
         * of kill.
         */
        @Override
        public void destroy() {
            restoreSprite();
            super.destroy();
        }

        public void requestStop() {
            stopRequested = true;
        }

        public void resumeFromExit() {
            stopRequested = false;
            exiting = false;
            exitT = 0f;
        }

        /**
         * Sets lift back to 0 only when the character still has a sprite.
         */
        private void restoreSprite() {
            if (ch != null && ch.sprite != null) {
                ch.sprite.lift = 0;
            }
        }

        /**
         * Same flow as the shadow aura with a shorter 0.28 s exit. Every path that ends the aura
         * resets the sprite lift first.
         */
        @Override
        public void update() {
            super.update();
            if (!alive) return;
            // The character or sprite is gone: the lift is reset and the aura ends at once,
            // removing only its own map entry.
            if (Dungeon.level == null || ch == null || !ch.isAlive() || ch.sprite == null || ch.sprite.parent == null) {
                restoreSprite();
                WEIGHTLESS_AURAS.remove(ch, this);
                groundShadow.killAndErase();
                killAndErase();
                return;
            }

            // The exit is triggered by a stop request or a missing buff, and only once per exit.
            if (!exiting && (stopRequested || ch.buff(Weightlessness.class) == null)) {
                exiting = true;
                exitT = 0f;
            }

            float dt = Game.elapsed;
            t += dt;
            if (exiting) {
                exitT += dt;
                // After 0.28 s the lift is reset, the map entry removed and both layers erased.
                if (exitT >= 0.28f) {
                    restoreSprite();
                    WEIGHTLESS_AURAS.remove(ch, this);
                    groundShadow.killAndErase();
                    killAndErase();
                    return;
                }
            }
            buildFrame(t);
        }

        /**
         * Takes the total aura time. It sets the sprite lift first, then draws the shadow, ring
         * and bubbles around the sprite's feet.
         */
        private void buildFrame(float t) {
            if (ch == null || ch.sprite == null) return;
            CharSprite sprite = ch.sprite;
            // Characters with the IMMOVABLE property keep lift 0. With no lift, none of the
            // shadow, ring or bubble blocks below draw anything.
            boolean immovable = ch.properties().contains(Char.Property.IMMOVABLE);
            shadowBuf.clear();
            airBuf.clear();

            // Exit fade is (1 − exitT/0.28)^1.7 clamped, reaching 0 when the exit completes.
            double fade = exiting ? Math.pow(clamp01(1.0 - exitT / 0.28f), 1.7) : 1.0;
            double in = smoothRamp(0.24f, t) * fade;
            double lift;
            if (!immovable) {
                if (!exiting) {
                    // For the first 0.22 s lift eases out to 7 px as 7 × (1 − (1 − t/0.22)^2.6);
                    // at t = 0.11 that gives 7 × (1 − 0.5^2.6) ≈ 5.8 px. After that it bobs
                    // between 5.9 and 8.1 px.
                    lift = t < 0.22f ? 7.0 * (1.0 - Math.pow(1.0 - t / 0.22, 2.6)) : 7.0 + 1.1 * Math.sin((t - 0.22) * 4.4);
                    lastLift = lift;
                } else {
                    // During the exit the float sinks from the last stored lift instead of
                    // continuing to bob.
                    lift = fade * lastLift;
                }

                // sprite.lift takes whole pixels, so the value is rounded and kept at 0 or above.
                sprite.lift = Math.max(0, (int)Math.round(lift));
            } else {
                sprite.lift = 0;
                lift = 0.0;
            }
            // The lift has already been applied; only the drawing is skipped. The emptied buffers
            // are uploaded to blank the last frame.
            if (!sprite.visible || in <= 0.01) {
                shadowBuf.uploadTo(groundShadow.quads);
                airBuf.uploadTo(quads);
                return;
            }

            // Horizontal centre and bottom row of the sprite's bounds. All floor marks are placed
            // around this foot point.
            float cx = sprite.x + sprite.width() * 0.5f;
            float footY = sprite.y + sprite.height() - 1f;

            int ix = Math.round(cx);
            int iy = Math.round(footY);

            // The shadow appears only once the character is lifted more than 0.25 px.
            if (!immovable && lift > 0.25) {
                // The shadow shrinks as the lift grows, down to a floor of 0.55 reached at a lift
                // of 9 px. At the usual 7 px, compress is 0.65, so the radii are about 2.7 × 1.3
                // px.
                double compress = Math.max(0.55, 1.0 - 0.05 * lift);
                double rx = 4.2 * compress, ry = 2.0 * compress;
                double shapeA = compress * 0.36 * in;
                for (int y = -2; y <= 2; y++) {
                    int start = Integer.MIN_VALUE; int run = 0;
                    for (int x = -5; x <= 6; x++) {
                        // Column 6 counts as outside, so a run reaching the right end is flushed.
                        // Each horizontal run becomes one quad.
                        boolean in2 = x <= 5 && (y*y)/(ry*ry) + (x*x)/(rx*rx) <= 1.0;
                        if (in2) { if (start == Integer.MIN_VALUE) start = x; run++; } else if (start != Integer.MIN_VALUE) {
                            // Dark shadow on the floor
                            shadowBuf.add(ix + start, iy + y, run, 1.0, 8, 10, 14, shapeA); start = Integer.MIN_VALUE; run = 0;}
                    }
                }
            }
            // Pale ring around the floor shadow
            if (lift > 0.4) {
                // The ring's radii and pulse are driven by the lift, so the ring breathes with the
                // bob.
                double pulse = 0.85 + 0.15 * Math.sin(0.9 * lift);
                double ringX = Math.sin(lift * 0.5) * 0.5 + 5.4;
                double ringY = Math.sin(lift * 0.5) * 0.25 + 2.5;
                for (int y = -4; y <= 4; y++) for (int x = -7; x <= 7; x++) {
                    double nd = Math.hypot(x / ringX, y / ringY);
                    // Pixels on the elliptical band where nd is 0.68–1.05 are drawn. Brightness
                    // peaks at nd = 0.88 and falls to 0 at 0.20 away from it.
                    if (nd >= 0.68 && nd <= 1.05) {
                        double edge = 1.0 - Math.abs(nd - 0.88) / 0.20;
                        if (edge > 0.0) shadowBuf.px(ix + x, iy + y, 145, 205, 228, edge * 0.18823529411764706 * in * pulse);
                    }
                }
            }

            // Rising air bubbles beside the character
            if (lift > 0.4) {
                // The low five bits of the character id give each character a different bubble
                // phase, so several floating characters do not bubble in step.
                double seedPhase = (ch.id() & 0x1F) * 0.17;
                for (int i = 0; i < 2; i++) {
                    // Each bubble cycles through u = 0..1 every 0.72 s, and the two bubbles are
                    // offset by half a cycle (0.36 s).
                    double u = (i * 0.36 + t + seedPhase) % 0.72 / 0.72;
                    double a = bellEnvelope(u, 0.20, 0.42, 1.65) * in;
                    if (a <= 0.02) continue;
                    double wobble = Math.sin(u * Math.PI * 1.4 + seedPhase);
                    // The bubbles sit 3.4 px to the left and right of the centre, wobbling by up
                    // to 0.7 px.
                    double bx = 0.7 * wobble + (cx + (i == 0 ? -3.4 : 3.4));
                    // Each bubble rises from just above the foot to (lift + 6.5) px higher over
                    // its cycle, and is drawn as 4 stacked pixels fading downward.
                    double by0 = footY - 1.0 - (lift + 6.5) * u;
                    for (int b = 0; b < 4; b++) {
                        double k = b / 3.0;
                        double py = by0 + b;
                        double px = bx - k * 0.35 * wobble;
                        airBuf.px(px, py, 172, 226, 246, (1.0 - k * 0.72) * a * 0.36 * 0.8627450980392157);
                    }
                }
            }

            shadowBuf.uploadTo(groundShadow.quads);
            airBuf.uploadTo(quads);
        }
    }

    /**
     * One-shot wave lasting 0.5 s: a ring spreads over the floor layer for 0.36 s, while 12 wisps
     * rise on the visual's own quads for 0.44 s.
     */
    public static final class LevitationWaveVisual extends QuadVfxVisual {

        final PixelQuads.Layer groundWave = new PixelQuads.Layer();
        private final QuadBuf waveBuf = new QuadBuf(700);
        private final QuadBuf wispBuf = new QuadBuf(160);
        private final float cx, cy;
        /**
         * Starts just past 0, so the first frame from the constructor is already slightly into the
         * animation.
         */
        private float t = 0.01f;

        /**
         * Centre of the target tile in world pixels. Every ring and wisp position is measured from
         * it.
         */
        public LevitationWaveVisual(int cell) {
            super(false);
            PointF p = DungeonTilemap.tileCenterToWorld(cell);
            cx = p.x;
            cy = p.y;
            groundWave.quads.lightMode = false;
            buildFrame(t);
        }

        @Override
        public void kill() {
            groundWave.killAndErase();
            super.kill();
        }

        /**
         * Advances time, ends at 0.5 s or when the level is gone, and otherwise rebuilds the
         * frame.
         */
        @Override
        public void update() {
            super.update();
            if (!alive) return;
            t += Game.elapsed;
            // Both layers are erased together, because the floor layer is not a child of this
            // visual.
            if (t >= 0.50f || Dungeon.level == null) {
                groundWave.killAndErase();
                killAndErase();
                return;
            }
            buildFrame(t);
        }

        /**
         * Builds the expanding ring first, then the rising wisps, and uploads each buffer to its
         * own layer.
         */
        private void buildFrame(float age) {
            waveBuf.clear();
            wispBuf.clear();

            // Expanding ground ring
            if (age < 0.36f) {
                double p = age / 0.36;
                // The ring radius eases out from 5 to 35 px as e = 1 − (1 − p)^2.4. At p = 0.5, e
                // ≈ 0.81 and the radius is about 29 px.
                double e = 1.0 - Math.pow(1.0 - p, 2.4);
                double rad = 5.0 + 30.0 * e;
                double a = bellEnvelope(p, 0.14, 0.28, 1.75) * 0.56;
                // Scans a square with room for the outermost ring pixels; the extra column x = r +
                // 1 flushes the last span of each row.
                int r = (int)Math.ceil(rad + 2.0);
                int x0 = Math.round(cx);
                int y0 = Math.round(cy);
                for (int y = -r; y <= r; y++) {
                    int spanStart = Integer.MIN_VALUE;
                    int spanType = -1;
                    double spanAcc = 0.0;
                    int spanLen = 0;
                    for (int x = -r; x <= r + 1; x++) {
                        int type = -1;
                        double qa = 0.0;
                        if (x <= r) {
                            double d = Math.hypot(x, y);
                            // Pixels from 4.2 px inside to 1 px outside the radius take part.
                            // Those within 1.1 px inside or up to 1 px outside form the ring line
                            // (type 0), and the rest form the mist behind it (type 1).
                            if (d >= rad - 4.2 && d <= rad + 1.0) {
                                if (d >= rad - 1.1) {
                                    // ring line
                                    qa = (1.0 - Math.abs(d - rad) / 1.1) * a * 0.7647058823529411;
                                    type = 0;
                                } else {
                                    // trailing mist fading in under the advancing edge.
                                    double tail = 1.0 - (rad - d) / 4.2;
                                    qa = tail * 0.42 * a * 0.5686274509803921;
                                    type = 1;
                                }
                            }
                        }
                        // Runs of the same type merge into one quad whose alpha is the average of
                        // its pixels; a change of type flushes the run.
                        if (type == spanType && type != -1) {
                            spanLen++;
                            spanAcc += qa;
                        } else {
                            // A span is flushed only when it holds ring or mist pixels; spans of
                            // empty pixels are never emitted.
                            if (spanType == 0 && spanLen > 0) waveBuf.add(x0 + spanStart, y0 + y, spanLen, 1, 186, 232, 250, spanAcc / spanLen);
                            else if (spanType == 1 && spanLen > 0) waveBuf.add(x0 + spanStart, y0 + y, spanLen, 1, 132, 204, 235, spanAcc / spanLen);
                            spanStart = x;
                            spanType = type;
                            spanLen = type == -1 ? 0 : 1;
                            spanAcc = qa;
                        }
                    }
                }
            }

            // Rising wisps
            if (age < 0.44f) {
                // Twelve wisps share one fade envelope over 0.44 s.
                double p = Math.min(1.0, age / 0.44);
                double a = bellEnvelope(p, 0.16, 0.32, 1.60) * 0.58;
                for (int i = 0; i < 12; i++) {
                    int seed = i * 5;
                    double ang = rand01(seed + 606) * Math.PI * 2.0;
                    // Each wisp has a fixed angle and a radius of 6–29 px around the centre,
                    // squashed to 88% vertically. It starts 5 px below the centre and rises 10–16
                    // px over its life.
                    double radius = rand01(seed + 607) * 23.0 + 6.0;
                    double gather = rand01(seed + 608) * 6.0 + 10.0;
                    double px = Math.sin(4.5 * p + i) * 0.6 + (Math.cos(ang) * radius + cx);
                    // Each wisp is drawn as 4 stacked pixels, fading down its length.
                    double py = Math.sin(ang) * radius * 0.88 + cy + 5.0 - gather * p;
                    for (int q = 0; q < 4; q++) wispBuf.px(px, py + q, 190, 236, 252, (1.0 - q / 4.0) * (0.5098039215686274 * a));
                }
            }

            waveBuf.uploadTo(groundWave.quads);
            wispBuf.uploadTo(quads);
        }
    }

    /**
     * Fire explosion lasting 0.9 s, built from a ground glow, smoke puffs, a fireball made of
     * lobes, radial flame streaks and flying embers. The glow goes to groundGlow, the smoke to
     * smokeLayer, and all fire pixels to this visual's own quads.
     */
    public static final class LiquidFlameVisual extends QuadVfxVisual {

        /**
         * Each row holds an x offset and a y offset in pixels from the fireball centre, then a
         * radius scale relative to the main fireball.
         */
        private static final double[][] SUB_LOBES = {
                {-11.0, -3.0, 0.68},
                {12.0, -2.0, 0.7},
                {-8.0, 6.0, 0.64},
                {9.0, 6.0, 0.66},
                {0.0, -9.0, 0.65},
                {-4.0, 9.0, 0.58}
        };

        /**
         * The ground glow uses lightMode true and the smoke layer lightMode false.
         */
        final PixelQuads.Layer groundGlow = new PixelQuads.Layer();
        final PixelQuads.Layer smokeLayer = new PixelQuads.Layer();
        private final QuadBuf glowBuf = new QuadBuf(300);
        private final QuadBuf smokeBuf = new QuadBuf(320);
        private final QuadBuf fireBuf = new QuadBuf(1200);
        /**
         * Starts slightly past 0, so the constructor's first frame already shows the opening
         * flash.
         */
        private float t = 0.012f;
        private final float cx, cy;

        public LiquidFlameVisual(int cell) {
            super(true);
            PointF p = DungeonTilemap.tileCenterToWorld(cell);
            cx = p.x;
            cy = p.y;
            groundGlow.quads.lightMode = true;
            smokeLayer.quads.lightMode = false;
            buildFrame(t);
        }

        /**
         * Both extra layers are erased here, because they were registered separately from this
         * visual.
         */
        @Override
        public void kill() {
            groundGlow.killAndErase();
            smokeLayer.killAndErase();
            super.kill();
        }

        /**
         * Ends at 0.9 s or when the level is gone; otherwise rebuilds. Smoke puffs whose timing
         * would run past 0.9 s are cut off there.
         */
        @Override
        public void update() {
            super.update();
            if (!alive) return;
            t += Game.elapsed;
            if (t >= 0.90f || Dungeon.level == null) {
                groundGlow.killAndErase();
                smokeLayer.killAndErase();
                killAndErase();
            } else {
                buildFrame(t);
            }
        }

        /**
         * Rebuilds all three buffers each frame from age alone: glow, then smoke, fireball,
         * streaks and embers.
         */
        private void buildFrame(float age) {
            glowBuf.clear();
            smokeBuf.clear();
            fireBuf.clear();

            // fastRise reaches full strength within 0.045 s. The glow radius grows from 9.5 px
            // (0.25 × 38) to 38 px over 0.14 s.
            double fastRise = smoothRamp(0.045, age);
            double glowR = (smoothRamp(0.14, age) * 0.75 + 0.25) * 38.0;
            // Full strength until 0.22 s, then ((0.9 − age) / 0.68)^1.7, which reaches 0 at 0.9 s.
            double fade = age <= 0.22f ? 1.0 : Math.pow(clamp01((double) (0.9f - age) / 0.68f), 1.7);
            double glowA = fastRise * 0.34 * fade;

            // Ground glow
            if (glowA > 0.012) {
                // The glow disc is drawn as 2-px-tall bars on every second row. Each half-width
                // comes from the circle equation, and alpha fades toward the top and bottom.
                int r = (int)Math.round(glowR);
                for (int y = -r; y <= r; y += 2) {
                    int half = (int)Math.floor(Math.sqrt(Math.max(0.0, glowR * glowR - y * y)));
                    if (half >= 1) {
                        double fall = Math.pow(1.0 - Math.abs(y) / glowR, 1.6) * glowA;
                        glowBuf.add(Math.round(cx) - half, Math.round(cy) + y, half * 2.0, 2.0, 255, 136, 36, fall * 0.72);
                    }
                }
            }

            // Smoke puffs
            for (int i = 0; i < 22; i++) {
                int seed = i * 5;
                // Twenty-two puffs start between 0.06 and 0.18 s and last 0.5–0.82 s. A puff is
                // skipped outside its own 0..1 progress window.
                double delay = rand01(seed + 303) * 0.12 + 0.06;
                double dur = rand01(seed + 304) * 0.32 + 0.5;
                double u = (age - delay) / dur;
                if (u < 0.0 || u > 1.0) continue;
                double ang = rand01(seed + 305) * Math.PI * 2.0;
                double dist = rand01(seed + 306) * 18.0 + 4.0;
                // Puffs start 4–22 px from the centre, drift 4.5 px further out and rise 18 px.
                // Their size grows from 4.5 to 9.3 px.
                double x = (u * 4.5 + dist) * Math.cos(ang) + cx;
                double y = dist * 0.8 * Math.sin(ang) + cy - 18.0 * u;
                drawChamferedSmoke(x, y, 4.8 * u + 4.5, 0.7 * bellEnvelope(u, 0.18, 0.3, 1.65));
            }

            // Fireball
            if (age < 0.28f) {
                // Fireball for the first 0.28 s. boomRise runs three times faster than boom, so
                // clear saturates by a third of the fireball's life.
                double boom = age / 0.28;
                double boomRise = boom * 3.0;
                double clear = 1.0 - Math.pow(1.0 - Math.min(1.0, boomRise), 3.2);
                // The radius grows from 0.48 × 22 ≈ 10.6 px to 1.04 × 22 ≈ 22.9 px. Heat falls
                // from 1 toward a floor of 0.18 as boom goes 0..1.
                double radius = (0.56 * clear + 0.48) * 22.0;
                double heat = Math.max(0.18, 1.0 - 0.82 * boom);
                double a = bellEnvelope(boom, 0.1, 0.34, 1.55);
                // The fireball centre rises 7.5 px over its life; the sub-lobes also rise by
                // boomRise.
                double by = cy - 7.5 * boom;
                for (int i = 0; i < SUB_LOBES.length; i++) {
                    double[] lobe = SUB_LOBES[i];
                    // pop pushes the lobes outward as the ball clears. The lobes are a little
                    // cooler than the main ball (0.12 less heat, floor 0.14) and slightly fainter,
                    // and they are drawn before it.
                    double pop = 0.2 * boom + (clear * 0.55 + 0.52);
                    double lx = lobe[0] * pop + cx;
                    double ly = lobe[1] * pop + by - boomRise;
                    drawPixelBlastLobe(lx, ly, radius * lobe[2], Math.max(0.14, heat - 0.12), a * 0.92, i * 1.4 + 16.0 * age);
                }
                drawPixelBlastLobe(cx, by, radius, heat, a, age * 14.0);
            }

            // Radial flame streaks
            for (int i = 0; i < 16; i++) {
                int seed = i * 7;
                // Sixteen streaks spaced π/8 apart with up to ±0.14 rad of jitter. Each lasts
                // 0.18–0.30 s from the start of the effect.
                double ang = (rand01(seed + 515) - 0.5) * 0.28 + i * (Math.PI / 8);
                double dur = rand01(seed + 516) * 0.12 + 0.18;
                double u = age / dur;
                if (u < 0.0 || u > 1.0) continue;
                double grow = 1.0 - Math.pow(1.0 - u, 2.8);
                // The tip radius eases out to 33–47 px from the centre.
                double rad = (rand01(seed + 517) * 14.0 + 28.0) * grow + 5.0;
                double a = bellEnvelope(u, 0.1, 0.25, 1.45);
                // The pixel count shrinks from 16 to 7 over the streak's life. Pixels step inward
                // from the tip in 0.5 px steps, so the visible length drops from 8 px to 3.5 px.
                int pix = (int)((1.0 - u * 0.55) * 8.0 * 2.0);
                for (int k = 0; k < pix; k++) {
                    double d = k * 0.5;
                    // The max with 2.0 stops the trail from reaching closer than 2 px to the
                    // centre.
                    double r = Math.max(2.0, rad - d);
                    double x = Math.cos(ang) * r + cx;
                    double y = Math.sin(ang) * r + cy - u * 2.5;
                    // Colour bands by distance behind the tip: the first 2.2 px are the brightest,
                    // up to 5 px orange, and red beyond. The first 2.5 px also get a side pixel
                    // offset perpendicular to the streak.
                    if (d < 2.2) fireBuf.px(x, y, 255, 250, 200, a * 0.9803921568627451);
                    else if (d < 5.0) fireBuf.px(x, y, 255, 168, 42, a * 0.8823529411764706);
                    else fireBuf.px(x, y, 225, 68, 18, a * 0.6666666666666666);
                    if (d < 2.5) fireBuf.px(x - Math.sin(ang), Math.cos(ang) + y, 255, 200, 72, a * 0.7254901960784313);
                }
            }

            // Flying embers
            for (int i = 0; i < 26; i++) {
                int seed = i * 7;
                // Twenty-six embers fly outward at 36–82 px/s and live 0.28–0.62 s each.
                double ang = rand01(seed + 707) * Math.PI * 2.0;
                double speed = rand01(seed + 708) * 46.0 + 36.0;
                double life = rand01(seed + 709) * 0.34 + 0.28;
                double u = age / life;
                if (u < 0.0 || u > 1.0) continue;
                double x = Math.cos(ang) * speed * age + cx;
                // Ballistic path: a 26 px/s upward start and a 55 × age² downward term pull each
                // ember back down.
                double y = age * 55.0 * age + (Math.sin(ang) * speed * age + cy - 26.0 * age);
                double a = bellEnvelope(u, 0.08, 0.22, 1.45);
                // Embers are 2 px wide and pale for the first 40% of life, then orange, and shrink
                // to 1 px after 55%.
                if (u < 0.4) {
                    double ea = a * 0.9607843137254902;
                    fireBuf.px(x, y, 255, 240, 150, ea);
                    fireBuf.px(x + 1.0, y, 255, 240, 150, ea);
                } else {
                    double ea = a * 0.8627450980392157;
                    fireBuf.px(x, y, 238, 119, 34, ea);
                    if (u < 0.55) fireBuf.px(x + 1.0, y, 238, 119, 34, ea);
                }
            }

            glowBuf.uploadTo(groundGlow.quads);
            smokeBuf.uploadTo(smokeLayer.quads);
            fireBuf.uploadTo(quads);
        }

        /**
         * Draws one puff as three quads: a full-width body with narrower top and bottom rows, so
         * the corners look cut. Example: size 6 gives a 7×5 body from iy − 2, with 5-wide edge
         * rows at iy − 3 and iy + 3.
         */
        private void drawChamferedSmoke(double x, double y, double size, double a) {
            if (a <= 0.03 || size < 1.5) return;
            double r = 0.5 * size;
            int ix = (int)Math.round(x);
            int iy = (int)Math.round(y);
            // At least 1 px each for the half size and the chamfer, so small puffs still get three
            // quads.
            int rr = Math.max(1, (int)Math.round(r));
            int chamfer = Math.max(1, (int)Math.round(r * 0.65));
            double edgeW = chamfer * 2.0 + 1.0;
            double edgeA = a * 0.85;
            smokeBuf.add(ix - chamfer, iy - rr, edgeW, 1.0, 42, 41, 46, edgeA);
            double bodyH = rr * 2.0;
            smokeBuf.add(ix - rr, (iy - rr) + 1.0, bodyH + 1.0, Math.max(1.0, bodyH - 1.0), 32, 31, 36, a);
            smokeBuf.add(ix - chamfer, iy + rr, edgeW, 1.0, 42, 41, 46, edgeA);
        }

        /**
         * Fills one wobbly fire blob, pixel by pixel, into fireBuf. Heat falls toward the edge,
         * and the colour comes from four heat bands, with equal-band runs merged into one quad.
         */
        private void drawPixelBlastLobe(double bx, double by, double br, double heatScale, double a, double phase) {
            if (a <= 0.04 || br < 1.2) return;
            // Scans a square 2 px wider than the radius, because the wobbling edge can reach past
            // br.
            int reach = (int)Math.ceil(br + 2.0);
            int ix = (int)Math.round(bx);
            int iy = (int)Math.round(by);
            // The dither pattern changes once per 0.1 of phase, so the flicker steps instead of
            // changing every frame.
            int epoch = (int)(10.0 * phase);
            // Low-heat pixels are dithered away below this alpha-dependent threshold.
            double threshold = (1.0 - a) * 0.25 + 0.28;
            for (int y = -reach; y <= reach; y++) {
                int spanType = -1;
                int spanLen = 0;
                int spanStart = 0;
                double spanAcc = 0.0;
                for (int x = -reach; x <= reach + 1; x++) {
                    double qa = 0.0;
                    int type = -1;
                    if (x <= reach) {
                        double ang = Math.atan2(y, x);
                        // The edge radius varies with angle from a 5-lobe sine and a 9-lobe
                        // cosine. Both turn with phase, so the outline churns.
                        double shape = Math.sin(5.0 * ang + phase) * 0.16 + 0.88;
                        double dyn = (Math.cos(ang * 9.0 - 1.4 * phase) * 0.09 + shape) * br;
                        double d = Math.hypot(x, y);
                        if (d <= dyn) {
                            // Heat runs from 1.14 × heatScale at the centre to 0.46 × heatScale at
                            // the edge, plus 0.07 in the upper half and minus 0.04 in the lower
                            // half.
                            double heat = (1.14 - d / Math.max(1.0, dyn) * 0.68) * heatScale + (y < 0 ? 0.07 : -0.04);
                            int n = spatialHash(ix + x, iy + y, epoch) & 0xFF;
                            // Pixels at or above the threshold always draw. Cooler ones draw only
                            // when the hash byte mod 100 is 62 or more, which is 76 of 256 values,
                            // about 30%.
                            if (!(heat < threshold) || n % 100 >= 62) {
                                // Four heat bands, above 0.78, 0.54 and 0.34, then the rest, map
                                // to types 0–3, each with its own colour and alpha scale below.
                                if (heat > 0.78) {
                                    qa = 0.9607843137254902 * a;
                                    type = 0;
                                } else if (heat > 0.54) {
                                    qa = 0.8823529411764706 * a;
                                    type = 1;
                                } else if (heat > 0.34) {
                                    qa = 0.803921568627451 * a;
                                    type = 2;
                                } else {
                                    qa = 0.6862745098039216 * a;
                                    type = 3;
                                }
                            }
                        }
                    }
                    // Merges equal-type pixels into runs. The extra column x = reach + 1 forces
                    // the last run of each row to flush.
                    if (type == spanType && type != -1) {
                        spanLen++;
                        spanAcc += qa;
                    } else {
                        if (spanType != -1 && spanLen > 0) {
                            double avg = spanAcc / spanLen;
                            if (spanType == 0) fireBuf.add(ix + spanStart, iy + y, spanLen, 1.0, 255, 253, 218, avg);
                            else if (spanType == 1) fireBuf.add(ix + spanStart, iy + y, spanLen, 1.0, 255, 198, 56, avg);
                            else if (spanType == 2) fireBuf.add(ix + spanStart, iy + y, spanLen, 1.0, 238, 102, 24, avg);
                            else fireBuf.add(ix + spanStart, iy + y, spanLen, 1.0, 210, 62, 18, avg);
                        }
                        spanAcc = qa;
                        spanLen = type != -1 ? 1 : 0;
                        spanType = type;
                        spanStart = x;
                    }
                }
            }
        }
    }

    /**
     * Ice volley lasting 0.8 s. A frost cone spreads on the floor layer while 11 shards fly out
     * along the cone and shatter at their ends. The caller's callback fires once, at 0.28 s, at
     * the end or on kill, whichever comes first.
     */
    public static final class IceVolleyVisual extends QuadVfxVisual {

        /**
         * Filled once in the constructor from SHARD_SPEC and the cone's rays.
         */
        private final ArrayList<ActiveShard> shards = new ArrayList<>();
        private final Callback callback;
        /**
         * Guards the callback so none of the three call sites can run it twice.
         */
        private boolean callbackFired = false;
        private float t = 0f;
        final PixelQuads.Layer groundFrost = new PixelQuads.Layer();
        private final QuadBuf groundBuf = new QuadBuf(700);
        private final QuadBuf overBuf = new QuadBuf(900);

        /**
         * Timing columns are fractions of the 0.8 s run (p units). The angle is in degrees from
         * the cone's mean direction, len and hw are pixel sizes, and reach is a fraction of
         * maxReach.
         */
        private static final double[][] SHARD_SPEC = {
                // delay    life    angle   len hw    reach
                {0.00, 0.34, 0.0, 9.8, 2.2, 0.96},
                {0.03, 0.27, -17.0, 8.8, 2.0, 0.56},
                {0.03, 0.33, 17.5, 8.8, 2.0, 0.90},
                {0.06, 0.34, -8.5, 8.2, 1.9, 0.96},
                {0.06, 0.30, 7.5, 8.4, 1.9, 0.78},
                {0.09, 0.31, -24.5, 7.4, 1.8, 0.80},
                {0.09, 0.31, 24.0, 7.4, 1.8, 0.82},
                {0.13, 0.25, -13.0, 7.6, 1.8, 0.60},
                {0.14, 0.31, 12.0, 7.6, 1.8, 0.80},
                {0.17, 0.33, -3.0, 7.8, 1.8, 0.97},
                {0.20, 0.32, 20.5, 7.2, 1.7, 0.88},
        };

        /**
         * The mean cone direction and the longest shard reach, computed once from the rays. The
         * integer bounds box the frost scan.
         */
        private final double centerAng, maxReach;
        private final int minX, maxX, minY, maxY;
        private final float ox, oy;

        /**
         * Reads each ray's end cell, path.get(dist), to find the cone's direction, its reach and
         * the pixel box the frost scan covers, then builds the shards from SHARD_SPEC and draws
         * frame 0.
         */
        public IceVolleyVisual(int cell, ConeAOE cone, Callback cb) {
            super(false);
            callback = cb;
            groundFrost.quads.lightMode = false;
            PointF o = DungeonTilemap.tileCenterToWorld(cell);
            ox = o.x;
            oy = o.y;

            // The box starts as the origin pixel and grows to cover every ray end with a 10 px
            // margin.
            int minTx = (int)Math.floor(ox), maxTx = (int)Math.ceil(ox), minTy = (int)Math.floor(oy), maxTy = (int)Math.ceil(oy);
            double ax = 0.0, ay = 0.0, reachSum = 0.0, reachMax = 48.0;
            int counted = 0;
            for (Ballistica b : cone.rays) {
                PointF p = DungeonTilemap.tileCenterToWorld(b.path.get(b.dist));
                double dx = p.x - ox, dy = p.y - oy, d = Math.hypot(dx, dy);
                // Ray ends within 1 px of the origin add nothing to the direction or reach, though
                // they still widen the box.
                if (d > 1.0) {
                    ax += dx/d;
                    ay += dy/d;
                    reachSum += d;
                    reachMax = Math.max(reachMax, d);
                    counted++;
                }
                minTx = Math.min(minTx, (int)Math.floor(p.x - 10));
                maxTx = Math.max(maxTx, (int)Math.ceil(p.x + 10));
                minTy = Math.min(minTy, (int)Math.floor(p.y - 10));
                maxTy = Math.max(maxTy, (int)Math.ceil(p.y + 10));
            }
            // The sum of unit vectors gives the mean direction. With nothing counted it falls back
            // to angle 0, pointing right.
            centerAng = counted > 0 ? Math.atan2(ay, ax) : 0.0;
            // Takes the larger of the mean ray length and 92% of the longest, where the longest
            // starts at 48. Example: rays of 64 and 80 px give max(72, 73.6) = 73.6 px.
            double reachEstimate = counted > 0 ? Math.max(reachSum / counted, reachMax * 0.92) : 84.0;
            // Clamped to 48–104 px; with no counted rays the estimate of 84 px is used.
            maxReach = Math.min(104.0, Math.max(48.0, reachEstimate));
            minX = minTx;
            maxX = maxTx;
            minY = minTy;
            maxY = maxTy;

            for (int i = 0; i < SHARD_SPEC.length; i++) {
                double[] s = SHARD_SPEC[i];
                // Each shard points at the cone direction plus its own degree offset.
                double shardAng = Math.toRadians(s[2]) + centerAng;
                double reach = maxReach * s[5];
                if (!cone.rays.isEmpty()) {
                    // Shorten the shard to the ray closest to its direction.
                    Ballistica best = cone.rays.get(0);
                    double bestD = 999.0;
                    // Finds the ray whose end lies closest in angle to this shard, so shards
                    // pointing past the cone edge stop where that ray stops.
                    for (Ballistica b : cone.rays) {
                        PointF p = DungeonTilemap.tileCenterToWorld(b.path.get(b.dist));
                        double rayAng = Math.atan2(p.y - oy, p.x - ox);
                        double diff = Math.abs(wrapAngle(rayAng - shardAng));
                        if (diff < bestD) {
                            bestD = diff;
                            best = b;
                        }
                    }
                    PointF end = DungeonTilemap.tileCenterToWorld(best.path.get(best.dist));
                    double actualReach = Math.hypot(end.x - ox, end.y - oy);
                    // Example: spec reach 0.96 with maxReach 73.6 wants 70.7 px. If the nearest
                    // ray is 40 px long, (0.336 + 0.65) × 40 ≈ 39.4 px is used instead. Rays of 6
                    // px or less are ignored.
                    if (actualReach > 6.0) {
                        reach = Math.min(reach, (s[5] * 0.35 + 0.65) * actualReach);
                    }
                }
                ActiveShard shard = new ActiveShard();
                shard.delayNorm = s[0];
                shard.durNorm = s[1];
                shard.ang = shardAng;
                shard.len = s[3];
                shard.hw = s[4];
                // Shards travel at least 10 px whatever the rays allow.
                shard.endReach = Math.max(10.0, reach);
                shards.add(shard);
            }

            // Draws frame 0 before the first update.
            buildFrame(0f);
        }

        /**
         * If the visual is killed early, the callback still runs here before the layers go.
         */
        @Override
        public void kill() {
            if (!callbackFired) {
                callbackFired = true;
                if (callback != null) callback.call();
            }
            groundFrost.killAndErase();
            super.kill();
        }

        /**
         * The callback runs at 0.28 s, while the visuals keep playing to 0.8 s. The end-of-life
         * branch also fires it, in case the level disappeared before then.
         */
        @Override
        public void update() {
            super.update();
            if (!alive) return;
            t += Game.elapsed;
            if (!callbackFired && t >= 0.28f) {
                callbackFired = true;
                if (callback != null) callback.call();
            }
            if (t >= 0.80f || Dungeon.level == null) {
                if (!callbackFired) {
                    callbackFired = true;
                    if (callback != null) callback.call();
                }
                groundFrost.killAndErase();
                killAndErase();
            } else {
                buildFrame(t);
            }
        }

        /**
         * Works in normalised time p = age / 0.8 and draws three parts: the frost cone on the
         * floor, a flash at the launch point, and each shard in flight or shattering.
         */
        private void buildFrame(float age) {
            groundBuf.clear();
            overBuf.clear();

            double p = Math.min(1.0, age / 0.80f);
            double halfFlare = Math.toRadians(28.5);
            // The frost front eases out to maxReach by p = 0.44, about 0.35 s.
            double frontReach = maxReach * (1.0 - Math.pow(1.0 - Math.min(1.0, p / 0.44), 1.35));
            double coneGate = bellEnvelope(p, 0.14, 0.46, 1.75);

            // Frost cone on the ground
            if (coneGate > 0.02) {
                // The sparkle pattern changes every tenth of p.
                int particleEpoch = (int)(10.0 * p);
                for (int y = minY; y <= maxY; y++) {
                    double dy = y - oy;
                    int spanStart = Integer.MIN_VALUE;
                    double spanAcc = 0.0;
                    int spanLen = 0;
                    for (int x = minX; x <= maxX + 1; x++) {
                        boolean frost = false;
                        double a = 0.0;
                        if (x <= maxX) {
                            double dx = x - ox;
                            double dist = Math.hypot(dx, dy);
                            // Only pixels from 6 px to frontReach + 7 px from the origin are
                            // tested against the cone.
                            if (dist >= 6.0 && dist <= frontReach + 7.0) {
                                // Angle from the cone centre, wrapped to ±π so both sides compare
                                // with one half-angle.
                                double rel = wrapAngle(Math.atan2(dy, dx) - centerAng);
                                double wobble = Math.sin(0.14 * y + 0.25 * dist) * 0.055;
                                // The half-angle is 28.5° plus a ripple of up to ±0.055 rad that
                                // varies with row and distance.
                                if (Math.abs(rel) <= wobble + halfFlare) {
                                    // The front edge waves ±6 px around frontReach, depending on
                                    // the angle.
                                    double edge = Math.sin(7.0 * rel + 1.1) * 6.0 + frontReach;
                                    if (dist <= edge) {
                                        // axis dims toward the cone sides, nose fades in over the
                                        // 18 px behind the front, and mid fades from 65% of
                                        // maxReach to 0 at maxReach.
                                        double axis = Math.max(0.0, 1.0 - Math.pow(Math.abs(rel) / (halfFlare + 0.06), 1.8) * 0.72);
                                        double nose = Math.max(0.0, Math.min(1.0, (edge - dist) / 18.0));
                                        double mid = 1.0 - Math.max(0.0, (dist - 0.65 * maxReach) / (maxReach * 0.35));

                                        // A fixed hash of pixel coordinates. The same pixel gets
                                        // the same value every frame, so the frost does not
                                        // shimmer randomly.
                                        int h = 73856093 * x ^ 19349663 * y ^ (y - 5) * (x + 3);
                                        // Pixels with nonzero low 5 bits are frost. The rest, 1 in
                                        // 32, become sparkles, except for one third of them each
                                        // epoch, which stay frost.
                                        if ((h & 0x1F) != 0 || ((h >>> 5) + particleEpoch) % 3 == 0) {
                                            a = axis * coneGate * nose * mid * 0.34;
                                            frost = a > 0.02;
                                        } else {
                                            // Occasional bright sparkle in the frost
                                            groundBuf.px(x, y, 226, 252, 255, 0.7647058823529411 * coneGate * axis * nose);
                                        }
                                    }
                                }
                            }
                        }
                        // Consecutive frost pixels merge into one quad with averaged alpha. A
                        // sparkle or an empty pixel ends the run.
                        if (frost) {
                            if (spanStart == Integer.MIN_VALUE) {
                                spanAcc = a;
                                spanStart = x;
                                spanLen = 1;
                            } else {
                                spanLen++;
                                spanAcc += a;
                            }
                        } else if (spanStart != Integer.MIN_VALUE) {
                            // The run is emitted only once it ends, which the extra column maxX +
                            // 1 guarantees at each row's end.
                            groundBuf.add(spanStart, y, spanLen, 1, 108, 204, 248, spanAcc / spanLen);
                            spanStart = Integer.MIN_VALUE;
                        }
                    }
                }
            }

            // LAUNCH MOUTH
            if (p < 0.28) {
                // Launch flash during the first 28% of the run, about 0.22 s.
                double q = p / 0.28;
                double a = bellEnvelope(q, 0.18, 0.45, 1.50) * 0.8823529411764706;
                // The arc radius grows from 3 to 17 px around a point 3 px ahead of the origin.
                double flash = 3.0 + 14.0 * (1.0 - Math.pow(1.0 - q, 2.0));
                // Ten pixels spaced 8° apart from −36° to +36° around the cone direction.
                for (int deg = -36; deg <= 36; deg += 8) {
                    double ang = Math.toRadians(deg) + centerAng;
                    double px = Math.cos(ang) * flash + (Math.cos(centerAng) * 3.0 + ox);
                    double py = Math.sin(ang) * flash + (Math.sin(centerAng) * 3.0 + oy);
                    overBuf.px(px, py, 230, 252, 255, a);
                }
            }

            // SHARDS
            for (int i = 0; i < shards.size(); i++) {
                ActiveShard s = shards.get(i);
                // u is the shard's own progress. Before its delay u is negative and nothing is
                // drawn; after its life comes the shatter phase.
                double u = (p - s.delayNorm) / s.durNorm;
                if (u >= 0.0 && u <= 1.0) {
                    // Travels from 6 px out to endReach, easing out with exponent 1.35.
                    double start = 6.0, reach = start + (s.endReach - start) * (1.0 - Math.pow(1.0 - u, 1.35));
                    double a = bellEnvelope(u, 0.14, 0.78, 1.50);
                    drawShardWithStreak(s.ang, reach, s.len, s.hw, a);
                } else if (u > 1.0) {
                    // The shatter lasts 0.34 p units after the flight ends, about 0.27 s. Shards
                    // that land late in the run stop shattering when the visual ends.
                    double w = (p - (s.delayNorm + s.durNorm)) / 0.34;
                    if (w >= 0.0 && w <= 1.0) drawShardShatter(s.ang, s.endReach, w, i);
                }
            }

            groundBuf.uploadTo(groundFrost.quads);
            overBuf.uploadTo(quads);
        }

        /**
         * Brings an angle difference into the range −π to π, so differences across the ±π seam
         * compare correctly.
         */
        private static double wrapAngle(double n) {
            while (n > Math.PI) n -= Math.PI * 2;
            while (n < -Math.PI) n += Math.PI * 2;
            return n;
        }

        /**
         * Draws a trailing streak and a sharp, four-toned shard body at the given distance along
         * ang.
         */
        private void drawShardWithStreak(double ang, double reach, double len, double hw, double a) {
            double dx = Math.cos(ang), dy = Math.sin(ang), px = -dy, py = dx;
            // The trail is up to 14 px long, never longer than the flight so far beyond the 6 px
            // start, with two samples per pixel.
            double trailLen = Math.min(14.0, Math.max(0.0, reach - 6.0));
            int steps = (int)(trailLen * 2.0);
            for (int i = 0; i < steps; i++) {
                double sd = i * 0.5;
                double falloff = 1.0 - sd / Math.max(1.0, trailLen);
                double tx = ox + dx * (reach - sd), ty = oy + dy * (reach - sd);
                double trailA = Math.pow(falloff, 1.4) * (0.6862745098039216 * a);
                if (sd < 4.0) overBuf.px(tx, ty, 190, 244, 255, trailA);
                else overBuf.px(tx, ty, 92, 196, 246, trailA * 0.78);
                if (sd < 5.0) overBuf.px(tx + px * 0.8, ty + py * 0.8, 130, 224, 255, trailA * 0.45);
            }

            // Tip position, snapped to whole pixels; the body is scanned in a square around it.
            int centreX = (int)Math.round(ox + dx * reach), centreY = (int)Math.round(oy + dy * reach);
            int pextent = (int)Math.ceil(len + 2.0);
            // The body runs from 0.44 × len behind the tip point to 0.62 × len ahead of it.
            double topReach = len * 0.62, backReach = -len * 0.44;

            for (int y = -pextent; y <= pextent; y++) {
                for (int x = -pextent; x <= pextent; x++) {
                    // dLong is the coordinate along the flight direction and dPerp the coordinate
                    // across it.
                    double dLong = x * dx + y * dy;
                    if (dLong < backReach || dLong > topReach) continue;
                    double dPerp = x * px + y * py;
                    // The half-width tapers to 0 at the front point and narrows to 28% at the
                    // back, each scaled by hw.
                    double halfN = dLong >= 0.0 ? Math.max(0.0, 1.0 - dLong / topReach) : Math.max(0.22, 1.0 - (-dLong) / (-backReach) * 0.72);
                    halfN *= hw;
                    if (Math.abs(dPerp) <= halfN + 0.15) {
                        // Shading: the front 62% of the forward part is brightest. Behind that,
                        // the negative-dPerp side is light, the outer part of the other side dark,
                        // and its inner part medium.
                        if (dLong > topReach * 0.38) overBuf.add(centreX + x, centreY + y, 1, 1, 248, 254, 255, a * 0.9882352941176471);
                        else if (dPerp < 0.0) overBuf.add(centreX + x, centreY + y, 1, 1, 172, 244, 255, a * 0.9490196078431372);
                        else if (Math.abs(dPerp) > halfN * 0.52) overBuf.add(centreX + x, centreY + y, 1, 1, 40, 128, 204, a * 0.8941176470588236);
                        else overBuf.add(centreX + x, centreY + y, 1, 1, 94, 208, 254, a * 0.9490196078431372);
                    }
                }
            }
        }

        /**
         * sh is shatter progress 0..1. A brief four-armed spray comes from the tip, and six
         * fragments fan out and drop.
         */
        private void drawShardShatter(double ang, double endReach, double sh, int seed) {
            double tipX = Math.cos(ang) * endReach + ox, tipY = Math.sin(ang) * endReach + oy;
            double a = bellEnvelope(sh, 0.08, 0.25, 1.65);
            // The spray lasts the first 48% of the shatter. Its arms grow from 2 px to 8.5 px and
            // back, aligned with the shard's angle.
            if (sh < 0.48) {
                double q = sh / 0.48;
                double spray = 2.0 + Math.sin(q * Math.PI) * 6.5;
                double sa = bellEnvelope(q, 0.18, 0.35, 1.45) * 0.9607843137254902;
                for (int ang2 = 0; ang2 < 4; ang2++) {
                    double d0 = ang + ang2 * Math.PI * 0.5;
                    for (int pix = 0; pix <= (int)spray; pix++)
                        overBuf.px(tipX + Math.cos(d0) * pix, tipY + Math.sin(d0) * pix, 245, 254, 255, sa * (1.0 - pix / (1.5 + spray)));
                }
            }
            // Fragments ease out to their full distance of 7.5–18 px.
            double burst = 1.0 - Math.pow(1.0 - sh, 2.2);
            for (int i = 0; i < 6; i++) {
                // Seeds come from the shard index, so each shard scatters its fragments
                // differently but the same way on every frame.
                int s = (seed * 17 + 500 + i) * 2;
                double spread = (rand01(s) - 0.5) * 2.8 + ang;
                double reach = (rand01(s + 1) * 10.5 + 7.5) * burst;
                double gx = Math.cos(spread) * reach + tipX;
                // Fragments spread up to ±1.4 rad around the shard direction and sink sh² × 3 px.
                // Each has a trailing pixel one step back along its path.
                double gy = sh * sh * 3.0 + (Math.sin(spread) * reach + tipY);
                if (i % 2 == 0) overBuf.px(gx, gy, 242, 254, 255, a * 0.9607843137254902);
                else overBuf.px(gx, gy, 120, 222, 255, a * 0.8823529411764706);
                overBuf.px(gx - Math.cos(spread), gy - Math.sin(spread), 78, 178, 240, a * 0.7450980392156863);
            }
        }

        /**
         * Per-shard values fixed in the IceVolleyVisual constructor: flight timing in p units,
         * angle, body size and final reach.
         */
        public static final class ActiveShard {
            double ang;
            double delayNorm;
            double durNorm;
            double endReach;
            double hw;
            double len;

            /**
             * A private constructor means only the enclosing visual creates shards.
             */
            private ActiveShard() {}
        }
    }

    /**
     * Whirlwind lasting 0.84 s. Back parts of the funnel, the ground ring and the cup shadow go to
     * the floor layer; front parts, ribbons and sparkles go to the visual's own quads, so the
     * funnel appears to wrap around.
     */
    public static final class WhirlwindVisual extends QuadVfxVisual {

        private float t;
        /**
         * Receives everything drawn behind the funnel as well as the ground marks.
         */
        final PixelQuads.Layer groundAndBack = new PixelQuads.Layer();
        private final QuadBuf backBuf = new QuadBuf(900);
        private final QuadBuf frontBuf = new QuadBuf(900);
        private final float cx, cy;

        public WhirlwindVisual(int cell) {
            super(false);
            PointF c = DungeonTilemap.tileCenterToWorld(cell);
            cx = c.x;
            // The base sits 2 px below the tile centre.
            cy = c.y + 2f;
            groundAndBack.quads.lightMode = false;
            buildFrame(0f);
        }

        @Override
        public void kill() {
            groundAndBack.killAndErase();
            super.kill();
        }

        @Override
        public void update() {
            super.update();
            if (!alive) return;
            t += Game.elapsed;
            if (t >= 0.84f || Dungeon.level == null) {
                groundAndBack.killAndErase();
                killAndErase();
            } else {
                buildFrame(t);
            }
        }

        /**
         * Works in normalised time p = age / 0.84. Parts are drawn in order: ground ring, cup
         * shadow, base dots, funnel slices, ribbons, debris and late sparkles.
         */
        private void buildFrame(float age) {
            backBuf.clear();
            frontBuf.clear();

            double p = Math.min(1.0, age / 0.84f);
            double ramp = smoothRamp(0.16, p);
            // Full strength up to p = 0.54, then ((1 − p) / 0.46)^1.65, which reaches 0 at the
            // end.
            double fade = p <= 0.54 ? 1.0 : Math.pow(clamp01((1.0 - p) / 0.46), 1.65);
            double alpha = ramp * fade;
            // Nearly invisible frames upload the emptied buffers, which blanks both layers.
            if (alpha <= 0.01) {
                backBuf.uploadTo(groundAndBack.quads);
                frontBuf.uploadTo(quads);
                return;
            }

            // Phase of the sideways sway of the funnel's centre line.
            double turns = 10.5 * p;
            // Overall size scale: it peaks mid-life at 1.0 times the ramp factor and grows with
            // the ramp from 0.35 to 1.
            double depth = (Math.sin(Math.min(1.0, p / 0.68) * Math.PI) * 0.32 + 0.68) * (ramp * 0.65 + 0.35);
            // In the second half the funnel also shrinks with the fade, but not below 24%.
            if (p > 0.56) depth *= Math.max(0.24, Math.pow(fade, 0.65));

            // Shrinking dashed ring on the ground
            if (p < 0.62) {
                // The ring is drawn during the first 62% of the run.
                double q = p / 0.62;
                // The radius shrinks from 50 px to (1 − 0.82) × 50 = 9 px, drawn 60% as tall as
                // wide.
                double rr = (1.0 - Math.pow(q, 1.05) * 0.82) * 50.0;
                double ra = bellEnvelope(q, 0.18, 0.48, 1.50) * 0.6980392156862745;
                // 90 dot positions every 4°; three of every five are drawn as dashes, and rot
                // makes the dashes travel around the ring.
                int rot = (int)(p * 240.0);
                for (int deg = 0; deg < 360; deg += 4) {
                    if ((deg + rot) % 20 < 12) {
                        double ang = Math.toRadians(deg);
                        backBuf.px(Math.cos(ang) * rr + cx, Math.sin(ang) * rr * 0.6 + cy, 108, 198, 170, ra);
                    }
                }
            }

            // Dark cup shadow at the base
            int cup = Math.max(3, (int)Math.round(13.0 * depth + 3.0));
            // The cup is an ellipse with half-axes cup × 1.45 wide and cup × 0.72 tall, where cup
            // is at least 3. The scan spans ±2 × cup plus one column to flush.
            for (int y = -cup; y <= cup; y++) {
                double acc = 0.0;
                int spanStart = Integer.MIN_VALUE;
                int spanLen = 0;
                for (int x = -cup * 2; x <= cup * 2 + 1; x++) {
                    // Normalised ellipse distance; the cup is darker toward its centre.
                    double d = Math.pow(y / (cup * 0.72), 2.0) + Math.pow(x / (cup * 1.45), 2.0);
                    if (x <= cup * 2 && d <= 1.0) {
                        double a = (1.0 - d) * 0.5294117647058824 * alpha;
                        if (spanStart == Integer.MIN_VALUE) {
                            spanStart = x;
                            spanLen = 1;
                        } else {
                            // acc holds the running alpha sum of the current run and restarts with
                            // its first pixel, so the quad gets the run's average alpha.
                            a += acc;
                            spanLen++;
                        }
                        acc = a;
                    } else if (spanStart != Integer.MIN_VALUE) {
                        // The cup is placed one pixel below cy after rounding.
                        backBuf.add(Math.round(cx) + spanStart, Math.round(cy + 1f) + y, spanLen, 1.0, 10, 18, 20, acc / spanLen);
                        spanStart = Integer.MIN_VALUE;
                    }
                }
            }

            // Orbiting base dots, split into front and back halves
            for (int i = 0; i < 48; i++) {
                // Forty-eight dots spaced evenly around a full circle (48 × 0.1309 ≈ 2π), spinning
                // with p.
                double ang = i * 0.1308996938995747 + 14.5 * p;
                // Three rings of dots with radii 7.5, 10 and 12.5 px scaled by depth, squashed
                // into a flat ellipse.
                double r = ((i % 3) * 2.5 + 7.5) * depth;
                double x = Math.cos(ang) * r * 1.18 + cx;
                double y = Math.sin(ang) * r * 0.56 + cy;
                // Dots on the lower half of the ellipse, nearer the viewer, go to the front buffer
                // and are brighter; the upper half goes behind.
                if (Math.sin(ang) >= 0.0) {
                    frontBuf.px(x, y, 205, 245, 226, alpha * 0.7647058823529411);
                } else {
                    backBuf.px(x, y, 74, 138, 122, alpha * 0.5098039215686274);
                }
            }

            // Funnel body, one horizontal slice per pixel row
            double height = (0.62 * ramp + 0.38) * 44.0;
            // One slice per pixel row up to the current height, which grows from 38% to 100% of 44
            // px with the ramp. q is always measured against the full 44 px.
            int rows = (int)height;
            for (int k = 0; k <= rows; k++) {
                double q = k / 44.0;
                // Radius grows from 3.4 px at the base to 16 px at full height, plus a bulge of up
                // to 3 px, all scaled by depth.
                double w = Math.pow(q, 1.45) * 12.6 + 3.4;
                double ww = (Math.sin(q * Math.PI * 0.9) * 3.0 + w) * depth;
                // The centre line sways up to 5.1 px sideways, and the sway moves with turns, so
                // the funnel snakes.
                double sx = (3.5 * q + 1.6) * Math.sin(4.5 * q + turns) + cx;
                double sy = cy - k;
                // The top 32% of the full height fades out to nothing.
                double topFade = q < 0.68 ? 1.0 : Math.max(0.0, 1.0 - (q - 0.68) / 0.32);
                if (topFade <= 0.02) continue;

                double thick = ww * 0.34;
                // Each slice is a flat ellipse about a third as tall as it is wide, with at least
                // one row above and below.
                int halfRows = Math.max(1, (int)Math.round(thick));
                int halfCols = (int)Math.ceil(ww);
                int bx = (int)Math.round(sx);
                int by = (int)Math.round(sy);
                for (int r = -halfRows; r <= halfRows; r++) {
                    // Lower rows of each slice (r ≥ 0) go to the front buffer and upper rows to
                    // the back, which is how the funnel wraps.
                    boolean front = r >= 0;
                    QuadBuf buf = front ? frontBuf : backBuf;
                    double nv = r / Math.max(1.0, thick);
                    int spanType = -1;
                    double spanAcc = 0.0;
                    int spanStart = 0;
                    int spanLen = 0;
                    for (int col = -halfCols; col <= halfCols + 1; col++) {
                        double a = 0.0;
                        int type = -1;
                        if (col <= halfCols) {
                            double nu = col / Math.max(1.0, ww);
                            double d = nv * nv + nu * nu;
                            if (d <= 1.0) {
                                double ang = Math.atan2(nv, nu);
                                double band = Math.sin(11.5 * q + (ang * 2.0 - p * 19.0));
                                double shade = Math.cos(7.0 * q + (ang * 3.0 - 14.0 * p)) * 0.15 + (0.3 * band + 0.55);
                                // Alpha combines the fades, a falloff toward the slice edge and
                                // the band shading. The front rows are stronger than the back rows
                                // (0.72 against 0.42), and pixels at 0.06 or below are left out.
                                double qa = alpha * topFade * (1.0 - Math.pow(d, 1.15) * 0.55) * shade * (front ? 0.72 : 0.42);
                                if (qa > 0.06) {
                                    // Light is higher on the left edge and on front rows, and
                                    // picks one of four colour types; runs of one type become a
                                    // single averaged quad.
                                    double light = band * 0.18 + (0.55 - nu * 0.45 + (front ? 0.2 : -0.25));
                                    if (light > 0.82) {
                                        a = qa * 0.9215686274509803;
                                        type = 0;
                                    } else if (light > 0.52) {
                                        a = 0.8431372549019608 * qa;
                                        type = 1;
                                    } else if (light > 0.25) {
                                        a = qa * 0.7647058823529411;
                                        type = 2;
                                    } else {
                                        a = qa * 0.6666666666666666;
                                        type = 3;
                                    }
                                }
                            }
                        }
                        if (type == spanType && type != -1) {
                            spanLen++;
                            spanAcc += a;
                        } else {
                            if (spanType != -1 && spanLen > 0) {
                                // The run is emitted when the type changes; the extra column
                                // halfCols + 1 flushes the last run.
                                emitTornadoSpan(buf, bx + spanStart, by + r, spanLen, spanType, spanAcc / spanLen);
                            }
                            spanLen = type != -1 ? 1 : 0;
                            spanStart = col;
                            spanAcc = a;
                            spanType = type;
                        }
                    }
                }
            }

            // Four spiral ribbons winding up the funnel
            double spin = p * 19.0;
            for (int s = 0; s < 4; s++) {
                // Four ribbons, a quarter turn apart, each traced with 56 samples from the base to
                // the current height.
                double offset = s * (Math.PI / 2);
                for (int k = 0; k < 56; k++) {
                    double q = k / 55.0;
                    double y = q * height;
                    double topFade = q < 0.72 ? 1.0 : Math.max(0.0, 1.0 - (q - 0.72) / 0.28);
                    // Uses slightly larger width constants than the funnel slices, so the ribbons
                    // sit just outside the body.
                    double w = Math.pow(q, 1.45) * 13.2 + 3.8;
                    double ww = (Math.sin(q * Math.PI * 0.9) * 3.2 + w) * depth;
                    double sx = (q * 3.5 + 1.6) * Math.sin(q * 4.5 + turns) + cx;
                    double sy = cy - y;
                    double ang = q * 11.0 + (spin + offset);
                    // Only points with sin ≥ −0.15 are drawn: the front side plus a small margin,
                    // since ribbons go only to the front buffer.
                    if (Math.sin(ang) >= -0.15) {
                        double x = Math.cos(ang) * ww + sx;
                        double ry = Math.sin(ang) * ww * 0.34 + sy;
                        // facing runs from 0.3 to 1.0. Above 0.55 the ribbon uses the pale colour,
                        // otherwise the mint one. Each point is 2 px wide.
                        double facing = 0.65 - Math.cos(ang) * 0.35;
                        double a = (facing * 0.35 + 0.65) * (alpha * 0.9215686274509803 * topFade);
                        if (facing > 0.55) {
                            frontBuf.px(x, ry, 238, 255, 248, a);
                            frontBuf.px(x + 1.0, ry, 238, 255, 248, a * 0.6);
                        } else {
                            frontBuf.px(x, ry, 142, 232, 198, a);
                            frontBuf.px(x + 1.0, ry, 142, 232, 198, a * 0.6);
                        }
                    }
                }
            }

            // Debris carried up the funnel
            for (int i = 0; i < 24; i++) {
                int seed = i * 19;
                // Each piece of debris loops its height position q from 0 to 0.88 with its own
                // starting offset, then jumps back to the base.
                double q = (p * 1.15 + rand01(seed + 1)) % 0.88;
                // The orbit radius widens with height, and each third of the pieces adds 0, 2 or 4
                // px.
                double r = (Math.pow(q, 1.35) * 15.5 + 5.5) * depth;
                double rr = (i % 3) * 2.0 + r;
                double ang = 4.0 * q + (p * 14.5 + rand01(seed + 2) * Math.PI * 2.0);
                double sx = (q * 3.5 + 1.6) * Math.sin(q * 4.5 + turns) + cx;
                double x = Math.cos(ang) * rr + sx;
                double y = Math.sin(ang) * rr * 0.34 + (cy - q * height);
                double a = (1.0 - q * 0.45) * (alpha * 0.8627450980392157);
                // As with the base dots, pieces on the near side of the orbit go to the front
                // buffer, and those behind go to the back at 55% alpha.
                if (Math.sin(ang) >= 0.0) {
                    if (i % 2 == 0) {
                        frontBuf.px(x, y, 215, 255, 238, a);
                    } else {
                        frontBuf.px(x, y, 130, 220, 188, a);
                    }
                } else {
                    backBuf.px(x, y, 58, 128, 112, a * 0.55);
                }
            }

            // Late sparkles circling the base
            if (p >= 0.42 && p <= 0.94) {
                // Sparkles for p from 0.42 to 0.94, with alpha rising and falling as a half sine
                // wave.
                double q = (p - 0.42) / 0.52;
                double a = Math.sin(Math.min(1.0, q) * Math.PI) * 0.9607843137254902;
                for (int s = 0; s < 4; s++) {
                    // Four groups of 4 pixels circle on an ellipse whose radius grows from 12 to
                    // 18 px, centred 4 px above cy; colours alternate per pixel.
                    double base = q * 7.5 + s * 1.57;
                    double r = 6.0 * q + 12.0;
                    for (int k = 0; k < 4; k++) {
                        double ang = k * 0.35 + base;
                        double x = Math.cos(ang) * r + cx;
                        double y = r * 0.55 * Math.sin(ang) + (cy - 4.0);
                        if (k % 2 == 0) {
                            frontBuf.px(x, y, 255, 242, 118, a);
                        } else {
                            frontBuf.px(x, y, 175, 250, 255, a);
                        }
                    }
                }
            }

            backBuf.uploadTo(groundAndBack.quads);
            frontBuf.uploadTo(quads);
        }

        /**
         * Maps a funnel span type (0 brightest to 3 darkest) to its colour. Any other type value
         * falls through to the darkest colour.
         */
        private static void emitTornadoSpan(QuadBuf buf, int x, int y, int len, int type, double a) {
            if (type == 0) {
                buf.add(x, y, len, 1.0, 232, 255, 245, a);
            } else if (type == 1) {
                buf.add(x, y, len, 1.0, 128, 222, 186, a);
            } else if (type == 2) {
                buf.add(x, y, len, 1.0, 68, 148, 128, a);
            } else {
                buf.add(x, y, len, 1.0, 34, 76, 72, a);
            }
        }
    }
}
