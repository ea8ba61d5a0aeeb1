/*
 * Draws three skill effects that follow a character: rings and a lash around an enemy, rising
 * fibers around a hero, and a locked marker with a burst when a lethal save triggers. Each nested
 * effect extends SmoothSkillFx and works the same way: attachTo builds a non-instant effect and
 * plays it, and render re-anchors to the target's sprite, moves every layer with originAll and
 * then draws onto the front, back and glow layers. update limits full redraws and otherwise only
 * moves the layers, and finished ends the effect when it is deactivated or its target dies. The
 * static anchorX/anchorY helpers and drawStar4 are shared by all three.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;

/**
 * Holds the shared anchor helpers and the star helper used by the three nested effect classes; all
 * its members are static.
 */
public final class EivCrochetBuffFx {

    /**
     * Public entry to the same anchor the effects follow, so outside code can line up with them.
     */
    public static float anchorXOf(Char ch) {
        return anchorX(ch);
    }

    public static float anchorYOf(Char ch) {
        return anchorY(ch);
    }

    /**
     * Horizontal anchor: the sprite's centre when a sprite exists, otherwise the centre of the
     * character's cell column at 16 units per cell. Example: pos 37 on a level 32 wide is column
     * 5, giving (5 + 0.5) * 16 = 88. Width is clamped to at least 1 so a missing level cannot
     * divide by zero; every cell then maps to column 0.
     */
    private static float anchorX(Char ch) {
        Visual s = ch.sprite;
        if (s != null) return s.x + s.width() * 0.5f;
        Level lv = Dungeon.level;
        int w = Math.max(1, lv != null ? lv.width() : 1);
        return (ch.pos % w + 0.5f) * 16f;
    }

    /**
     * Vertical anchor: 82% of the way down the sprite, near its feet rather than its centre;
     * without a sprite the row is pos / width, passed to Interpolation.cellCoord with the same
     * 16-unit cell size.
     */
    private static float anchorY(Char ch) {
        Visual s = ch.sprite;
        if (s != null) return s.y + s.height() * 0.82f;
        Level lv = Dungeon.level;
        int w = Math.max(1, lv != null ? lv.width() : 1);
        return Interpolation.cellCoord(ch.pos / w, 0.5f, 16f, 2f);
    }

    /**
     * Enemy-side effect: three tilted rings around the target, with their front halves over it and
     * their back halves behind, plus an optional lash flying in from a source character. The lash
     * plays when lashStart holds a non-negative time, set either in onGlReady from the
     * constructor's source or later by triggerSpreadLash.
     */
    public static final class EnemyFiberFx extends SmoothSkillFx {

        /**
         * Per band: tilt in radians, x radius, y radius, vertical offset from the ring centre.
         */
        private static final float[][] BANDS = {
                {-0.34f, 6.4f, 2.3f, 0.2f},
                {0.42f, 6.2f, 2.4f, -1.6f},
                {-0.10f, 6.8f, 2.1f, 2.1f},
        };
        /**
         * Accent colour for each band, matched by index to BANDS.
         */
        private static final int[] BAND_COLS = {
                0xD0D6E4, 0x8492A8, 0xC2BAAA,
        };

        private final Char target;
        /**
         * Current anchor in world space; updated from the sprite every frame unless headless.
         */
        private float mx, my;
        private boolean active = true;

        /**
         * In instant mode the arguments become the anchor and the source position directly, and
         * hasSrc is set.
         */
        private EnemyFiberFx(Char target, Char pendingSource, boolean instant, float ax, float ay, float sx, float sy) {
            super(144, 112, true, 3.0f, 1.5f, instant);
            this.target = target;
            this.pendingSource = pendingSource;
            // -1 marks that no source was given.
            this.pendingSourcePos = pendingSource != null
                    ? pendingSource.pos
                    : -1;
            if (instant) {
                this.mx = ax;
                this.my = ay;
                this.srcX = sx;
                this.srcY = sy;
                this.hasSrc = true;
                // 72 and 56 are half of the 144 by 112 passed to super, placing the anchor at the
                // middle of that area; every originAll call in this class uses the same offsets.
                originAll(this.mx - 72f, this.my - 56f);
            } else if (Game.isRenderThread()) {
                // Non-instant effects built on the render thread set up their anchor and source
                // and draw straight away.
                onGlReady();
                redraw();
            }
        }

        /**
         * Returns null for a null target instead of building an effect; with a null source no lash
         * plays at the start.
         */
        public static EnemyFiberFx attachTo(Char target, Char source) {
            if (target == null) return null;
            EnemyFiberFx f = new EnemyFiberFx(target, source, false, 0, 0, 0, 0);
            f.play();
            return f;
        }

        /**
         * Changes the flag on the calling thread at once, unlike dismiss, which queues the same
         * change for the render thread.
         */
        public static void deactivate(EnemyFiberFx fx) {
            fx.markInactive();
        }

        private void markInactive() {
            active = false;
        }

        /**
         * Headless effects keep whatever anchor they were given.
         */
        private void syncAnchor() {
            if (headless || target == null) return;
            mx = anchorX(target);
            my = anchorY(target);
        }

        public void dismiss() {
            postToRender(this::markInactive);
        }

        @Override
        public boolean finished(float t) {
            // An inactive effect ends at once; a headless one only ends through deactivation;
            // otherwise it ends when the target is gone or dead.
            if (!active) return true;
            if (headless) return false;
            return target == null || !target.isAlive();
        }

        @Override
        public void render(float t) {
            // A missing or hidden sprite skips the whole frame, drawing nothing and leaving the
            // origin where it was.
            if (!headless) {
                if (target == null) return;
                Gizmo sprite = target.sprite;
                if (sprite == null || !sprite.visible) return;
                syncAnchor();
            }
            // The origin is moved even when inactive, before the early return, so the layers keep
            // tracking the target.
            originAll(mx - 72f, my - 56f);
            if (!active) return;

            // The lash runs for 0.48 of effect time after lashStart; lashStart stays negative
            // until a lash is set up.
            if (hasSrc && lashStart >= 0) {
                float lt = t - lashStart;
                if (lt >= 0f && lt < 0.48f) drawFiberSpreadLash(srcX, srcY, mx, my, lt);
            }

            // grow ramps over the first 0.24 of time and scales both the radii and the alphas, so
            // the bands start wide and faint.
            float grow = LevelEffectCallback.easeOutRatio(t, 0.24f);
            float cx = mx, cy = my - 6f;
            // The sine is mapped to 0..1 and then multiplied by 0.08, so breathe swings between
            // 0.92 and 1.0.
            float breathe = 1f - ((float) Math.sin(t * 4.2f) * 0.5f + 0.5f) * 0.08f;

            for (int b = 0; b < BANDS.length; b++) {
                float[] p = BANDS[b];
                float tilt = p[0];
                // As grow goes from 0 to 1, the radius falls from 1.3 times the band's base to the
                // base itself; band 0's x radius goes from 8.32 to 6.4.
                float rx = (1.3f - 0.30f * grow) * p[1] * breathe;
                float ry = (1.25f - 0.25f * grow) * p[2] * breathe;
                float zoff = p[3];
                int accent = BAND_COLS[b];

                float ct = (float) Math.cos(tilt), stt = (float) Math.sin(tilt);
                // Each band is drawn as a back half and a front half.
                for (int side = 0; side < 2; side++) {
                    boolean front = side == 1;
                    // The back half spans π..2π and the front half 0..π, each sampled at 13 points
                    // (0..12).
                    float a0 = front ? 0f : (float) Math.PI;
                    float a1 = front ? (float) Math.PI : (float) (Math.PI * 2.0);
                    for (int i = 0; i <= 12; i++) {
                        float s = i / 12f;
                        float a = Interpolation.lerp(a1, a0, s, a0);
                        float ex = (float) Math.cos(a) * rx;
                        float ey = (float) Math.sin(a) * ry;
                        // Rotates the ellipse point by the band's tilt (x cos − y sin, x sin + y
                        // cos), then moves it to the centre shifted by the band's z offset.
                        fxTmpX[i] = ex * ct + cx - ey * stt;
                        fxTmpY[i] = ey * ct + (ex * stt + (cy + zoff));
                        float pinch = front ? 0.62f : 0.45f; // front stroke thicker
                        fxTmpW[i] = Interpolation.remap((float) Math.sin(s * Math.PI), 0.55f, 0.45f, pinch);
                    }
                    SmoothCanvas layer = front ? this.front : this.back;
                    // Dark outline pass, then the band colour on top.
                    for (int i = 0; i <= 12; i++) fxTmpW[i] = fxTmpW[i] * 1.45f;
                    // Widths are scaled by 1.45 for the dark outline and then divided back, so the
                    // colour stroke sits inside the outline at its original width.
                    layer.taperedRibbon(fxTmpX, fxTmpY, fxTmpW, 13, 0x14161E, 0.5f * grow);
                    for (int i = 0; i <= 12; i++) fxTmpW[i] = fxTmpW[i] / 1.45f;
                    layer.taperedRibbon(fxTmpX, fxTmpY, fxTmpW, 13, accent, (front ? 0.86f : 0.54f) * grow);
                }
            }

            // Highlight stars and a small field of drifting sparkles.
            float[][] star = {{-4.2f, -5.4f}, {3.8f, -7.2f}};
            // Adding mx and the star's offset to the twinkle phase puts the two stars out of step
            // and shifts them as the target moves.
            for (int i = 0; i < star.length; i++) {
                float tw = Interpolation.remap((float) Math.sin(t * 4.2f + mx + star[i][0]), 0.3f, 0.7f, grow);
                drawStar4(this.front, mx + star[i][0], my + star[i][1], 1.85f, 0.34f, 0.78f, 0xEEF2FA, 0.9f * tw);
            }
            for (int i = 0; i < 8; i++) {
                // hashNoise with fixed seeds per index gives each sparkle the same angle, radius
                // and size on every frame; only the small sin/cos wobble moves with t.
                float ang = LevelEffectCallback.hashNoise(0.3f, i * (6.2831855f / 8f), i, 41);
                float rr = LevelEffectCallback.hashNoise(2.4f, 5.6f, i, 43);
                float ty = LevelEffectCallback.hashNoise(2.2f, 4.4f, i, 47);
                float op = LevelEffectCallback.hashNoise(0.22f, 0.30f, i, 53);
                float px = mx + (float) Math.cos(ang) * rr + (float) Math.sin(i * 1.7f + t * 2.4f) * 0.55f;
                float py = cy + (float) Math.sin(ang) * ty + (float) Math.cos(i * 1.3f + t * 2.1f) * 0.45f;
                // Even sparkles on the front canvas, odd ones behind.
                SmoothCanvas layer = (i % 2 == 0) ? this.front : this.back;
                // Indices 0, 3 and 6 get the palest colour, 2 and 4 the warm grey, and 1, 5 and 7
                // the blue-grey.
                int col = (i % 3 == 0) ? 0xEEF2FA : (i % 2 == 0 ? 0xC2BAAA : 0x8492A8);
                layer.ellipseFill(px, py, op, op, col, 0.84f * grow);
            }
        }

        /**
         * Scratch point buffers reused by every band and every lash strand; 14 slots cover the 13
         * band points and the 11 lash points.
         */
        private final float[] fxTmpX = new float[14];
        private final float[] fxTmpY = new float[14];
        private final float[] fxTmpW = new float[14];

        /**
         * Draws the lash at local time lt from 0 to 0.48, with u as its 0..1 progress: a flash at
         * the target for the first 0.24, four strands between source and target, and dust at the
         * impact for the first 0.44.
         */
        private void drawFiberSpreadLash(float sx, float sy, float ex, float ey, float lt) {
            float u = lt / 0.48f;
            // Impact flash at the target.
            if (lt < 0.24f) {
                float ft = lt / 0.24f;
                // flash falls from 1 to 0 across the flash window; at ft 0.5 it is about 0.41.
                float flash = (float) Math.pow(1f - ft, 1.3);
                float reach = LevelEffectCallback.easeOutLinear(ft, 0.65f, 0.4f, 8.0f);
                front.diamond(ex, ey - 6.2f, reach, flash * 0.75f, -0.52f, 0xEEF2FA, flash * 0.95f);
                frontGlow.diamond(ex, ey - 6.2f, reach * 1.09f, flash * 1.1f, -0.52f, 0xD0D6E4, flash * 0.55f);
            }
            // Strands fade in over the first 14% of u and fade out from u 0.36 to the end.
            float appear = SmoothCanvas.smoothstep(u / 0.14f);
            float fade = (1f - SmoothCanvas.smoothstep((u - 0.36f) / 0.64f)) * appear;
            // dir tells which side of the target the source is on; the strand end is held 3 units
            // from the source, on the target's side.
            float dir = ex >= sx ? 1f : -1f;
            for (int c = 0; c < 4; c++) {
                // Offsets −1.5, −0.5, 0.5 and 1.5 spread the four strands vertically and set the
                // size and direction of each strand's bow, so the outer strands bow most.
                float offset = c - 1.5f;
                // left stays 0 until u is about 0.26 and reaches 1 at u 1; at u 0.5 it is 0.325.
                float left = SmoothCanvas.clamp(u * 1.35f - 0.35f);
                for (int i = 0; i <= 10; i++) {
                    float s = i / 10f;
                    float swing = Interpolation.lerp(1f, left, s, left);
                    fxTmpX[i] = Interpolation.lerp(ex, sx + dir * 3f, swing, sx + dir * 3f);
                    // Height moves linearly from the source to the target, plus the strand's
                    // spread, as swing goes from 0 to 1; both ends are measured 6 units above
                    // their anchors.
                    float swingY = (offset * 1.8f + (ey - 6f) - (sy - 6f)) * swing + (sy - 6f);
                    fxTmpY[i] = swingY + (float) Math.sin(swing * Math.PI) * (2.8f * offset);
                    // Widths taper to zero at both ends and shrink with fade.
                    fxTmpW[i] = (float) Math.pow(Math.sin(s * Math.PI), 0.75) * 0.68f * fade;
                }
                front.taperedRibbon(fxTmpX, fxTmpY, fxTmpW, 11, c % 2 == 0 ? 0xEEF2FA : 0x8492A8, 0.85f * fade);
            }
            if (lt < 0.44f) {
                float impact = lt / 0.44f;
                // The impact ring rises over the first 10% of the 0.44 window and falls over its
                // last 70%.
                float ring = SmoothCanvas.smoothstep(impact / 0.10f) * (1f - SmoothCanvas.smoothstep((impact - 0.30f) / 0.70f));
                for (int i = 0; i < 4; i++) {
                    float host = LevelEffectCallback.easeOutOffset(impact, 7f, 3f);
                    // Four billows sit at angles 0.7 + i·π/2 around the impact point; the seed 820
                    // + i*13 differs for each one.
                    back.dustBillow(ex + (float) Math.cos(0.7f + i * (float) Math.PI * 0.5f) * host,
                            Interpolation.scaleOffset((float) Math.sin(0.7f + i * (float) Math.PI * 0.5f), host, 0.65f, ey - 6f),
                            Interpolation.remap(impact, 0.5f, 0.65f, 1.9f), 0x404452, 0xC2BAAA, 0xD0D6E4, 0xEEF2FA, 0.48f * ring, 820 + i * 13);
                }
            }
        }

        /**
         * May be called off the render thread: the source's anchor, hasSrc and lashStart are all
         * set inside the task posted to the render thread. lashStart is set to the current time
         * even when no source position is found, so a source set earlier is reused if hasSrc is
         * already true.
         */
        public void triggerSpreadLash(Char source) {
            final int sourceCell = source != null ? source.pos : -1;
            postToRender(() -> {
                if (source != null) {
                    srcX = anchorX(source);
                    srcY = anchorY(source);
                    hasSrc = true;
                } else if (sourceCell >= 0) {
                    Level gfxLevel = Dungeon.level;
                    if (gfxLevel != null) {
                        int gfxW = Math.max(1, gfxLevel.width());
                        srcX = (sourceCell % gfxW + 0.5f) * 16f;
                        srcY = Interpolation.cellCoord(sourceCell / gfxW, 0.5f, 16f, 2f);
                        hasSrc = true;
                    }
                }
                lashStart = time;
            });
        }

        @Override
        public void onGlReady() {
            // Sets the anchor and, if a source was given at construction, aims the lash at that
            // source's anchor and starts it at time 0, so the lash plays as the effect opens.
            syncAnchor();
            if (pendingSource != null) {
                srcX = anchorX(pendingSource);
                srcY = anchorY(pendingSource);
                hasSrc = true;
                lashStart = 0f;
            } else if (pendingSourcePos >= 0) {
                Level gfxLevel = Dungeon.level;
                if (gfxLevel != null) {
                    int gfxW = Math.max(1, gfxLevel.width());
                    srcX = (pendingSourcePos % gfxW + 0.5f) * 16f;
                    srcY = Interpolation.cellCoord(pendingSourcePos / gfxW, 0.5f, 16f, 2f);
                    hasSrc = true;
                    lashStart = 0f;
                }
            }
            originAll(mx - 72f, my - 56f);
        }

        /**
         * Gates the lash in render; it stays false until a source position is known.
         */
        private boolean hasSrc = false;
        private float srcX, srcY;
        /**
         * -10 means no lash; any non-negative value is the effect time at which the lash began.
         */
        private float lashStart = -10f;
        private final Char pendingSource;
        private final int pendingSourcePos;
        private float redrawAccum = 0f;
        @Override
        public void update() {
            // Redraws on every frame during the first 0.30 and for 0.50 after a lash start, which
            // covers the lash's 0.48 run. Otherwise it redraws at most once per 0.042 of elapsed
            // time (about 24 per second), and only when acquirePeriodicRedrawSlot(2) grants a
            // slot.
            boolean rapidPhase = time < 0.30f || (lashStart >= 0f && time - lashStart < 0.50f);
            redrawAccum += Game.elapsed;
            boolean refreshForMotion = rapidPhase || redrawAccum >= 0.042f;
            if (!refreshForMotion || (!rapidPhase && !acquirePeriodicRedrawSlot(2))) {
                // Skipped frames still follow the target by moving the layers' origins without
                // redrawing.
                if (!headless && Game.isRenderThread()) {
                    syncAnchor();
                    originAll(mx - 72f, my - 56f);
                    syncVisualOrigins();
                }
                // super.update is not called on this path, so time is advanced and the end check
                // is made here instead.
                time += Game.elapsed;
                if (finished(time)) end();
                return;
            }
            // The accumulator is reset only when a redraw happens, so a denied slot is retried on
            // the next frame.
            redrawAccum = 0f;
            super.update();
        }
    }

    /**
     * Hero-side effect: three fiber strands rising on alternating sides of the target and six
     * drifting motes, looping until it is deactivated or the target dies.
     */
    public static final class HeroFiberFx extends SmoothSkillFx {

        private final Char target;
        private float ex, ey;
        private boolean active = true;

        private HeroFiberFx(Char target, boolean instant, float ax, float ay) {
            // Same setup as EnemyFiberFx but without a source; the 48 offsets are half of 96.
            super(96, 96, true, 3.0f, 1.5f, instant);
            this.target = target;
            if (instant) {
                this.ex = ax;
                this.ey = ay;
                originAll(this.ex - 48f, this.ey - 48f);
            } else if (Game.isRenderThread()) {
                syncAnchor();
                originAll(this.ex - 48f, this.ey - 48f);
                redraw();
            }
        }

        public static HeroFiberFx attachTo(Char target) {
            if (target == null) return null;
            HeroFiberFx f = new HeroFiberFx(target, false, 0, 0);
            f.play();
            return f;
        }

        public static void deactivate(HeroFiberFx fx) {
            fx.markInactive();
        }

        private void markInactive() {
            active = false;
        }

        private void syncAnchor() {
            if (headless || target == null) return;
            ex = anchorX(target);
            ey = anchorY(target);
        }

        public void dismiss() {
            postToRender(this::markInactive);
        }

        @Override
        public boolean finished(float t) {
            // Same ending rules as the enemy effect.
            if (!active) return true;
            if (headless) return false;
            return target == null || !target.isAlive();
        }

        @Override
        public void onGlReady() {
            syncAnchor();
            originAll(ex - 48f, ey - 48f);
        }

        @Override
        public void render(float t) {
            if (!headless) {
                if (target == null) return;
                Gizmo sprite = target.sprite;
                if (sprite == null || !sprite.visible) return;
                syncAnchor();
            }
            originAll(ex - 48f, ey - 48f);
            if (!active) return;

            // The centre is raised 5.2 above the anchor.
            float cx = ex, cy = ey - 5.2f;
            // Rising fiber strands on both sides of the target.
            for (int s = 0; s < 3; s++) {
                // Each strand loops once every 1/0.65 ≈ 1.54 time units, staggered by a third of a
                // loop; it fades in over the first 22% of the loop and out over the last 28%.
                float cycle = ((s / 3f) + t * 0.65f) % 1f;
                float appear = SmoothCanvas.smoothstep(cycle / 0.22f);
                float fade = SmoothCanvas.smoothstep((1f - cycle) / 0.28f) * appear;
                // Strands 0 and 2 sit to the left and strand 1 to the right; only the middle
                // strand is drawn in front.
                float dir = (s % 2 == 0) ? -1f : 1f;
                float sx = cx + dir * (5.4f + SmoothCanvas.hash(s, 11) * 2.0f);
                // Strands are spaced 2.8 apart vertically and rise 3.5 over each loop.
                float sy = cy + (s - 1) * 2.8f - cycle * 3.5f;
                for (int i = 0; i < 8; i++) {
                    float f = i / 7f;
                    float x = (float) Math.sin(BufferUtils2.scaleShift(f, 4.0f, t * 3.2f, s)) * 0.9f + Interpolation.scaleOffset(f, 4.8f, dir, sx);
                    float y = (float) Math.cos(BufferUtils2.scaleShift(f, 3.0f, t * 2.6f, s)) * 0.7f + Interpolation.lerp(f, 0.5f, 3.6f, sy);
                    fxTmpX[i] = x;
                    fxTmpY[i] = y;
                    // Width peaks mid-strand and tapers to zero at f 0 and f 1.
                    fxTmpW[i] = 0.55f * (float) Math.pow(Math.sin(f * Math.PI), 0.7);
                }
                SmoothCanvas layer = (s == 1) ? front : back;
                layer.taperedRibbon(fxTmpX, fxTmpY, fxTmpW, 8, s == 0 ? 0x8492A8 : 0xD0D6E4, 0.68f * fade);
            }
            // A few drifting motes.
            for (int m = 0; m < 6; m++) {
                // Each mote gets its own hashed speed and phase, so the motes loop independently
                // of one another.
                float cycle = ((SmoothCanvas.hash(m, 21) * 0.18f + 0.48f) * t + SmoothCanvas.hash(m, 23)) % 1f;
                float appear = SmoothCanvas.smoothstep(cycle / 0.20f);
                float fade = SmoothCanvas.smoothstep((1f - cycle) / 0.26f) * appear;
                float ang = SmoothCanvas.hash(m, 29) * 6.2831855f + cycle * 1.4f;
                float px = cx + (float) Math.cos(ang) * (6.8f + SmoothCanvas.hash(m, 31) * 2.2f);
                // Motes ride a flattened ellipse, 6.8 plus a hashed amount across and 3.8 high,
                // and rise 5 over each loop.
                float py = (float) Math.sin(ang) * 3.8f + (cy + 2f) - cycle * 5f;
                int col = (m % 2 == 0) ? 0xEEF2FA : 0xC2BAAA;
                (m % 2 == 0 ? front : back).ellipseFill(px, py, 0.30f, 0.30f, col, 0.78f * fade);
            }
        }

        /**
         * Scratch buffers sized for the 8 strand points.
         */
        private final float[] fxTmpX = new float[8];
        private final float[] fxTmpY = new float[8];
        private final float[] fxTmpW = new float[8];
        private float redrawAccum = 0f;
        @Override
        public void update() {
            // There is no rapid phase here: a redraw happens at most once every 0.042 and only
            // with a granted slot, while other frames just follow the target and advance time.
            redrawAccum += Game.elapsed;
            if (redrawAccum < 0.042f || !acquirePeriodicRedrawSlot(2)) {
                if (!headless && Game.isRenderThread()) {
                    syncAnchor();
                    originAll(ex - 48f, ey - 48f);
                    syncVisualOrigins();
                }
                time += Game.elapsed;
                if (finished(time)) end();
                return;
            }
            redrawAccum = 0f;
            super.update();
        }
    }

    /**
     * Marker effect: a tilted ring around the target, an angled stroke ending in a glowing core
     * with pointer triangles, and two drifting rings. Triggering a lethal save adds a 0.58-long
     * burst on top, with recoil and a widening ring.
     */
    public static final class BloodLockFx extends SmoothSkillFx {

        private final Char target;
        private float ex, ey;
        private boolean active = true;

        private BloodLockFx(Char target, boolean instant, float ax, float ay) {
            super(112, 112, true, 3.0f, 1.5f, instant);
            this.target = target;
            if (instant) {
                this.ex = ax;
                this.ey = ay;
                originAll(this.ex - 56f, this.ey - 56f);
            } else if (Game.isRenderThread()) {
                syncAnchor();
                originAll(this.ex - 56f, this.ey - 56f);
                redraw();
            }
        }

        public static BloodLockFx attachTo(Char target) {
            if (target == null) return null;
            BloodLockFx f = new BloodLockFx(target, false, 0, 0);
            f.play();
            return f;
        }

        public static void deactivate(BloodLockFx fx) {
            fx.markInactive();
        }

        private void markInactive() {
            active = false;
        }

        private void syncAnchor() {
            if (headless || target == null) return;
            ex = anchorX(target);
            ey = anchorY(target);
        }

        /**
         * Queues the save start for the render thread; startLethalSave sets it on the calling
         * thread.
         */
        public void triggerLethalSave() {
            postToRender(this::markSaveStart);
        }

        public static void startLethalSave(BloodLockFx fx) {
            fx.markSaveStart();
        }

        private void markSaveStart() {
            // Records the current time each time it is called, so a second trigger restarts the
            // burst.
            saveStart = time;
        }

        public void dismiss() {
            postToRender(this::markInactive);
        }

        @Override
        public boolean finished(float t) {
            // With no save recorded, saveStart is −10, so an inactive effect ends at once; after a
            // save starts, deactivation waits until 0.58 after it so the burst can finish. A
            // non-headless effect still ends as soon as its target is gone or dead, even
            // mid-burst.
            if (!active && t - saveStart >= 0.58f) return true;
            if (headless) return false;
            return target == null || !target.isAlive();
        }

        @Override
        public void onGlReady() {
            syncAnchor();
            originAll(ex - 56f, ey - 56f);
        }

        @Override
        public void render(float t) {
            if (!headless) {
                if (target == null) return;
                Gizmo sprite = target.sprite;
                if (sprite == null || !sprite.visible) return;
                syncAnchor();
            }
            originAll(ex - 56f, ey - 56f);
            // Matches finished: an inactive effect keeps drawing only while a save burst is less
            // than 0.58 old.
            if (!active && (saveStart < 0f || t - saveStart >= 0.58f)) return;

            float cx = ex + 0.3f, cy = ey - 5.6f;
            float saveT = saveStart >= 0f ? t - saveStart : -1f;
            // save falls from 1 to 0 over the 0.48 after the trigger (about 0.41 at 0.24) and
            // stays 0 when no save is running.
            float save = saveT >= 0f && saveT < 0.48f
                    ? (float) Math.pow(1f - saveT / 0.48f, 1.3)
                    : 0f;
            // A fast sine shake (92 rad per time unit), scaled by save, that nudges both ends of
            // the stroke.
            float recoil = save > 0f ? (float) Math.sin(92f * saveT) * 0.9f * save : 0f;
            // pulse swings between 0.68 and 1.0.
            float pulse = (float) Math.sin(4.4f * t) * 0.16f + 0.84f;
            // The ring opens from 7.4 by 2.4 to 9.2 by 2.9 at the peak of a save.
            float openX = 7.4f + save * 1.8f;
            float openY = 2.4f + save * 0.5f;

            // Ring around the target, widening and rippling during a save.
            for (int side = 0; side < 2; side++) {
                boolean top = side == 1;
                float a0 = top ? 0f : (float) Math.PI;
                float a1 = top ? (float) Math.PI : (float) (Math.PI * 2.0);
                for (int i = 0; i <= 14; i++) {
                    float s = i / 14f;
                    float a = Interpolation.lerp(a1, a0, s, a0);
                    float ex2 = (float) Math.cos(a) * openX;
                    // The cos(a)·0.9 term lifts one side of the ring and lowers the other, tilting
                    // it.
                    float ey2 = (float) Math.sin(a) * openY + (float) Math.cos(a) * 0.9f;
                    // During a save, each half of the ring carries two travelling waves of up to
                    // 0.65.
                    float surge = save > 0f ? (float) Math.sin(s * Math.PI * 4.0 + saveT * 80f) * 0.65f * save : 0f;
                    // The ring is centred on ex rather than cx, and sits 1.0 below cy.
                    fxTmpX[i] = ex + ex2;
                    fxTmpY[i] = cy + 1.0f + ey2 + surge;
                    float widen = save * 0.34f;
                    fxTmpW[i] = Interpolation.remap((float) Math.sin(s * Math.PI), 0.55f, 0.45f, widen + (top ? 0.72f : 0.52f));
                }
                SmoothCanvas layer = top ? front : back;
                // Dark outline.
                for (int i = 0; i <= 14; i++) fxTmpW[i] *= 1.65f;
                // The outline is drawn at 1.65 times the width, and the widths are then divided
                // back for the colour stroke.
                layer.taperedRibbon(fxTmpX, fxTmpY, fxTmpW, 15, 0x14161E, 0.58f);
                for (int i = 0; i <= 14; i++) fxTmpW[i] /= 1.65f;
                layer.taperedRibbon(fxTmpX, fxTmpY, fxTmpW, 15, top ? 0xFCFDFF : 0xD0D6E4, (top ? 0.88f : 0.6f) * pulse);
                if (save > 0.05f) {
                    // The glow widening is not undone because the buffers are refilled for the
                    // next half.
                    for (int i = 0; i <= 14; i++) fxTmpW[i] *= 1.4f;
                    (top ? frontGlow : backGlow).taperedRibbon(fxTmpX, fxTmpY, fxTmpW, 15, 0xF4F0E2, 0.65f * save);
                }
            }

            // Angled stroke with a diamond head, and the glowing core knot.
            float ang = 0.54f;
            // The stroke's direction is 0.54 rad; its base lies 11.8 along that direction from the
            // core and its head lies 10.4 the other way, and recoil shifts both ends.
            float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
            float perpX = -sa, perpY = ca;
            float len = 11.8f;
            float baseX = cx + ca * len + recoil * 0.45f;
            float baseY = BufferUtils2.scaleShift(sa, len, cy, recoil * 0.3f);
            float tipX = cx, tipY = cy;
            float hx = cx - ca * 10.4f + recoil * 0.35f;
            float hy = cy - 10.4f * sa - recoil * 0.3f;
            // Each line is drawn twice, thick and dark under thin and light, to give it an
            // outline; the shaft stops 3.8 short of the core.
            back.line(hx, hy, tipX - ca * 3.8f, tipY - sa * 3.8f, 0x14161E, 0.78f, 1.1f);
            back.line(hx, hy, tipX - ca * 3.8f, tipY - sa * 3.8f, 0xEEF2FA, 0.96f, 0.58f);
            back.diamond(hx, hy, 1.4f, 0.675f, ang, 0x14161E, 0.8f);
            back.diamond(hx, hy, 1.05f, 0.425f, ang, 0xEEF2FA, 0.96f);
            back.diamond(hx, hy, 0.55f, 0.19f, ang, 0x0A0B10, 0.78f);
            // A thread runs from the head to the ring's left side, at 82% of the ring's
            // half-width.
            back.line(hx, hy, ex - 0.82f * openX, cy + 0.4f, 0x14161E, 0.45f, 0.68f);
            back.line(hx, hy, ex - 0.82f * openX, cy + 0.4f, 0xEEF2FA, pulse * 0.76f, 0.36f);
            // The core's scale breathes between 0.86 and 1.14 and grows by up to 0.35 during a
            // save.
            float scale = (float) Math.sin(4.5f * t) * 0.14f + 1f + save * 0.35f;
            frontGlow.softPuff(tipX, tipY, scale * 3.6f, scale * 3.0f, 0xF4F0E2, 0.48f * pulse);
            front.diamond(tipX, tipY, scale * 1.5f, scale * 0.975f, 2.1107965f, 0x14161E, 0.84f);
            front.ellipseFill(tipX, tipY + 0.25f, scale * 1.65f, scale * 1.25f, 0x404452, 0.72f);
            front.ellipseFill(tipX, tipY + 0.15f, scale * 1.35f, scale * 1.05f, 0xF4F0E2, 0.94f);
            front.ellipseFill(tipX + 0.1f, tipY + 0.1f, scale * 1.0f, scale * 0.78f, 0xFFFFFF, 0.99f);
            front.line(tipX - 0.15f, tipY + 0.6f, tipX - 0.35f, tipY + 2.8f, 0x14161E, 0.58f, 0.76f);
            front.line(tipX - 0.15f, tipY + 0.6f, tipX - 0.35f, tipY + 2.8f, 0xFFFFFF, 0.96f, 0.42f);
            front.ellipseFill(tipX - 0.35f, tipY + 2.9f, 0.44f, 0.52f, 0x14161E, 0.55f);
            front.ellipseFill(tipX - 0.35f, tipY + 2.9f, 0.30f, 0.36f, 0xFFFFFF, 0.98f);

            // Small rings drifting away from the core.
            for (int i = 0; i < 2; i++) {
                // Two rings half a loop apart, each loop lasting 1/0.64 ≈ 1.56, sinking 5.6 as
                // they go.
                float cycle = (t * 0.64f + i * 0.5f) % 1f;
                float appear = SmoothCanvas.smoothstep(cycle / 0.16f);
                float fade = appear * SmoothCanvas.smoothstep((1f - cycle) / 0.26f);
                float px = (float) Math.sin(4f * cycle + i) * 0.35f + Interpolation.lerp(i, 0.5f, 1f, cx);
                float py = cycle * 5.6f + (cy + 1.4f);
                float r = Interpolation.easeBetween(cycle, 0.25f, 1f, 0.36f + (1f - cycle) * 0.08f);
                front.ellipseFill(px, py, r + 0.18f, r + 0.22f, 0x14161E, 0.5f * fade);
                front.ellipseFill(px, py, r, r * 1.15f, 0xFFFFFF, 0.96f * fade);
                frontGlow.softPuff(px, py, 1.2f, 1.2f, 0xF4F0E2, 0.32f * fade);
            }

            // Pointer triangles from the core toward the stroke's far end.
            float outerHalfX = perpX * 1.24f * 0.5f;
            // Three nested triangles share triX/triY, and each poly is drawn before the next one
            // overwrites them. The outer one, 1.24 wide, reaches 0.45 past the base; the middle
            // one, 0.76 wide, reaches the base; the inner one, 0.44 wide, is shorter.
            float outerHalfY = perpY * 1.24f * 0.5f;
            triX[0] = cx + outerHalfX;
            triY[0] = cy + outerHalfY;
            triX[1] = ca * 0.45f + baseX;
            triY[1] = sa * 0.45f + baseY;
            triX[2] = cx - outerHalfX;
            triY[2] = cy - outerHalfY;
            front.poly(triX, triY, 3, 0x14161E, 0.82f);
            float midHalfX = perpX * 0.76f * 0.5f;
            float midHalfY = perpY * 0.76f * 0.5f;
            triX[0] = cx + midHalfX;
            triY[0] = cy + midHalfY;
            triX[1] = baseX;
            triY[1] = baseY;
            triX[2] = cx - midHalfX;
            triY[2] = cy - midHalfY;
            front.poly(triX, triY, 3, 0xEEF2FA, 0.99f);
            float innerHalfX = perpX * 0.22f;
            float innerHalfY = perpY * 0.22f;
            triX[0] = cx + innerHalfX;
            triY[0] = cy + innerHalfY;
            triX[1] = Interpolation.lerp(baseX, cx, 0.78f, cx);
            triY[1] = Interpolation.lerp(baseY, cy, 0.78f, cy);
            triX[2] = cx - innerHalfX;
            triY[2] = cy - innerHalfY;
            front.poly(triX, triY, 3, 0xFFFFFF, 0.98f);
            // The core star's reach swings between 1.9 and 2.7.
            drawStar4(front, cx, cy, (float) Math.sin(4.6f * t) * 0.4f + 2.3f, 0.38f, 0f, 0xFFFFFF, pulse * 0.78f);

            // Lethal-save burst.
            if (saveT >= 0f && saveT < 0.58f) {
                // The burst lasts 0.58: a star flare for the first 0.34, a dust envelope that
                // rises over the first 8% and falls over the last 70%, and 12 particles flung
                // outward.
                float u = saveT / 0.58f;
                if (saveT < 0.34f) {
                    float bt = saveT / 0.34f;
                    float blast = (float) Math.pow(1f - bt, 1.3);
                    float flare = LevelEffectCallback.easeOutOffset(bt, 0.65f, 0.40f);
                    drawStar4(frontGlow, cx, cy, flare * 11.2f, blast * 1.35f, 0f, 0xF4F0E2, 0.95f * blast);
                    drawStar4(front, cx, cy, flare * 7.8f, blast * 0.72f, 0f, 0xFFFFFF, 0.99f * blast);
                    drawStar4(front, baseX, baseY, LevelEffectCallback.easeOutLinear(bt, 0.60f, 0.40f, 3.8f), blast * 0.42f, 0f, 0xFFFFFF, 0.88f * blast);
                }
                float burst = SmoothCanvas.smoothstep(u / 0.08f) * (1f - SmoothCanvas.smoothstep((u - 0.30f) / 0.70f));
                for (int i = 0; i < 4; i++) {
                    float host = LevelEffectCallback.easeOutOffset(u, 7.5f, 3.5f);
                    back.dustBillow(cx + (float) Math.cos(0.4f + i * (float) Math.PI * 0.5f) * host,
                            Interpolation.scaleOffset((float) Math.sin(0.4f + i * (float) Math.PI * 0.5f), host, 0.65f, cy),
                            Interpolation.remap(u, 0.5f, 0.7f, 2.0f), 0x404452, 0xC2BAAA, 0xD0D6E4, 0xEEF2FA, 0.48f * burst, 610 + i * 17);
                }
                for (int i = 0; i < 12; i++) {
                    float ang2 = SmoothCanvas.hash(i, 71) * 6.2831855f;
                    // Each particle's angle and distance are fixed by hash seeds for its index;
                    // easeOut(u) carries it from the core out to that distance.
                    float dist = SmoothCanvas.easeOut(u) * LevelEffectCallback.hashNoise(11.0f, 3.8f, i, 73);
                    float px = cx + (float) Math.cos(ang2) * dist;
                    float py = Interpolation.scaleOffset(u, 3.4f, u,
                            Interpolation.scaleOffset((float) Math.sin(ang2), dist, 0.72f, cy));
                    // Even indices are white, 3 and 9 are warm white, and 1, 5, 7 and 11 are pale
                    // blue.
                    int col = (i % 2 == 0) ? 0xFFFFFF : (i % 3 == 0 ? 0xF4F0E2 : 0xEEF2FA);
                    front.ellipseFill(px, py, 0.54f, 0.54f, 0x14161E, burst * 0.42f);
                    front.ellipseFill(px, py, 0.38f, 0.38f, col, burst * 0.94f);
                }
            }
        }

        /**
         * 16 slots cover the 15 ring points.
         */
        private final float[] fxTmpX = new float[16];
        private final float[] fxTmpY = new float[16];
        private final float[] fxTmpW = new float[16];
        private final float[] triX = new float[3];
        private final float[] triY = new float[3];
        /**
         * −10 means no save has started; finished and render both rely on that.
         */
        private float saveStart = -10f;
        private float redrawAccum = 0f;
        @Override
        public void update() {
            // Redraws on every frame for 0.62 after a save starts, longer than the 0.58 burst; at
            // other times it is throttled like the other effects.
            boolean rapidPhase = saveStart >= 0f && time - saveStart < 0.62f;
            redrawAccum += Game.elapsed;
            boolean refreshForMotion = rapidPhase || redrawAccum >= 0.042f;
            if (!refreshForMotion || (!rapidPhase && !acquirePeriodicRedrawSlot(2))) {
                if (!headless && Game.isRenderThread()) {
                    syncAnchor();
                    originAll(ex - 56f, ey - 56f);
                    syncVisualOrigins();
                }
                time += Game.elapsed;
                if (finished(time)) end();
                return;
            }
            redrawAccum = 0f;
            super.update();
        }
    }

    /**
     * Draws a four-point star from two crossed diamonds; the second is turned a quarter turn, at
     * 70% of the reach, 80% of the width and 85% of the alpha. Very faint or very short stars are
     * skipped entirely.
     */
    public static void drawStar4(SmoothCanvas layer, float cx, float cy, float reach, float width, float rot, int color, float alpha) {
        if (alpha <= 0.004f || reach <= 0.15f) return;
        layer.diamond(cx, cy, reach, width, rot, color, alpha);
        layer.diamond(cx, cy, reach * 0.7f, width * 0.8f, rot + 1.5707964f, color, alpha * 0.85f);
    }

}
