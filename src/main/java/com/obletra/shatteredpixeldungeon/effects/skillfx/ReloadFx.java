/*
 * Plays a reload animation on a small canvas placed around a character sprite. show checks that
 * the hero, sprite and GameScene are usable, then freezes position, facing and ammo counts into a
 * Scene. It may start the sprite's operate animation before redrawing and playing the effect. Each
 * frame, render hands the canvas front to Scene.render, which draws the ejected pieces (Fall) and
 * then lets the style draw over them. Scene's public drawClip, drawMagazine, drawCylinder and
 * drawShells helpers take its ammo math and timing. finished ends the effect once t reaches the
 * endTime that the style computed for the scene.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import app.render.tasks.SpriteEffectCallback;

import PathUtils.BufferUtils2;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

import java.util.ArrayList;
import java.util.Random;

/** Reload action fx. Sprite state switches happen in {@link #show}. */
public class ReloadFx extends SkillFx {

    private final Char hero;
    private final Scene scene;

    private ReloadFx(Char hero, Scene scene) {
        super(68, 34, false);
        this.hero = hero;
        this.scene = scene;
        // The canvas origin is set 28 px left of and 14 px above the sprite's position, so the
        // scene's coordinates, which share the sprite.x/sprite.y space, land inside the 68x34
        // buffer.
        front.origin(scene.sx - 28f, scene.sy - 14f);
    }

    public static void show(Char hero, ReloadStyle style, int oldRounds, int newRounds, int maxRounds) {
        if (hero == null || style == null) {
            return;
        }
        CharSprite sprite = hero.sprite;
        // Nothing plays for a sprite that is hidden, detached from a parent, or when no game scene
        // is active.
        if (sprite == null || !sprite.visible || sprite.parent == null
                || GameScene.scene == null) {
            return;
        }
        // face is -1 for a horizontally flipped sprite and 1 otherwise; the Random is unseeded, so
        // ejected shells scatter differently each time.
        Scene scene = new Scene(style, sprite.x, sprite.y,
                sprite.flipHorizontal ? -1 : 1,
                oldRounds, newRounds, maxRounds, new Random());
        SkillFx fx = new ReloadFx(hero, scene);
        if (style.heroOperate) {
            sprite.operate(hero.pos, new SpriteEffectCallback(sprite, 0));
        }
        fx.redraw();
        fx.play();
    }

    @Override public boolean finished(float t) {
        return t >= scene.endTime;
    }

    @Override public void render(float t) {
        scene.render(front, t);
    }

    public static float clamp(float x) {
        return x < 0f ? 0f : (x > 1f ? 1f : x);
    }

    /**
     * Same shape as PixelCanvas.easeOut: the input is clamped and then fed as 1-t into easeCurve.
     */
    public static float eo(float t) {
        t = clamp(t);
        float k = 1f - t;
        return BufferUtils2.easeCurve(k, k, k, 1f);
    }

    /**
     * One ejected piece is drawn as pixel offsets {dx, dy, color}. Its position is recomputed from
     * launch on every frame, so drawing keeps no state between frames. It is visible for rest
     * seconds and then fades out over 0.3 s.
     */
    public static class Fall {
        final float startTime;
        final float x, y, vx, vy;
        final int[][] pix;
        final float rest;
        final float bounce;
        final boolean rot;
        final float floor;

        public Fall(float startTime, float x, float y, float vx, float vy,
                    int[][] pix, float rest, float bounce, boolean rot, float floor) {
            this.startTime = startTime;
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.pix = pix;
            this.rest = rest;
            this.bounce = bounce;
            this.rot = rot;
            this.floor = floor;
        }

        /**
         * Tests membership in the shape as drawn; rotation maps (x,y) to (y,-x), a quarter turn.
         */
        private boolean has(boolean rotated, int x, int y) {
            for (int[] p : pix) {
                int px = rotated ? p[1] : p[0];
                int py = rotated ? -p[0] : p[1];
                if (px == x && py == y) {
                    return true;
                }
            }
            return false;
        }

        public void draw(PixelCanvas pc, float t) {
            float a = t - startTime;
            if (a < 0f || a > rest + 0.3f) {
                return;
            }
            float[] p = pos(a);
            // For example, with rest=0.6 and a=0.75 the fade is 1-0.15/0.3 = 0.5.
            float fade = 1f - clamp((a - rest) / 0.3f);
            // While fewer than two bounces have happened, the piece flips orientation every 0.035
            // s to suggest tumbling; once settled it stays upright.
            boolean rotated = rot && p[2] < 2f && ((int) (a / 0.035f)) % 2 == 1;
            for (int[] c : pix) {
                int x = rotated ? c[1] : c[0];
                int y = rotated ? -c[0] : c[1];
                // This first pass gives a 45% dark outline only to the 4-neighbours that fall
                // outside the shape, so it never covers body pixels.
                int[][] outline = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                for (int[] d : outline) {
                    if (!has(rotated, x + d[0], y + d[1])) {
                        pc.plot(p[0] + x + d[0], p[1] + y + d[1], 0x16121A, 0.45f * fade);
                    }
                }
            }
            for (int[] c : pix) {
                int x = rotated ? c[1] : c[0];
                int y = rotated ? -c[0] : c[1];
                pc.plot(p[0] + x, p[1] + y, c[2], fade);
            }
        }

        /**
         * Integrates with fixed 5 ms Euler steps from launch on every call, so the cost grows with
         * elapsed time. Gravity is 1100 px/s² downward, with y increasing down.
         */
        public float[] pos(float a) {
            float x = this.x, y = this.y, vx = this.vx, vy = this.vy;
            float g = 1100f, dt = 0.005f;
            int bounces = 0;
            for (float s = 0f; s < a; s += dt) {
                vy += g * dt;
                x += vx * dt;
                y += vy * dt;
                // On landing the piece snaps to the floor, reflects vy scaled by bounce (200 px/s
                // becomes -50 with bounce 0.25), and halves vx. After the second bounce all motion
                // and gravity stop, so it lies still.
                if (y >= floor && vy > 0f) {
                    y = floor;
                    vy = -vy * bounce;
                    vx *= 0.5f;
                    bounces++;
                    if (bounces >= 2) {
                        vx = 0f;
                        vy = 0f;
                        g = 0f;
                    }
                }
            }
            // The third element is the bounce count as a float, which draw uses to stop the
            // tumbling.
            return new float[]{x, y, bounces};
        }
    }

    /** Full value snapshot + rendered timeline. */
    public static class Scene {
        public final ReloadStyle style;
        public final float sx, sy;
        public final int face;
        public final float hx, hy;
        public final float floor;
        public final int oldAmmo, newAmmo, maxAmmo;
        final ArrayList<Fall> falls = new ArrayList<>();
        final Random rng;
        public final float endTime;

        public Scene(ReloadStyle style, float sx, float sy, int face,
                     int oldAmmo, int newAmmo, int maxAmmo, Random rng) {
            this.style = style;
            this.sx = sx;
            this.sy = sy;
            // Facing is normalised to ±1. The hand point hx is 10 px right of sx when facing right
            // and 1 px when facing left; the floor is 14 px below sy.
            this.face = face >= 0 ? 1 : -1;
            this.hx = sx + (this.face > 0 ? 10f : 1f);
            this.hy = sy + 9f;
            this.floor = sy + 14f;
            // Ammo is clamped so that oldAmmo ≥ 0, newAmmo ≥ oldAmmo and maxAmmo ≥ 1, which keeps
            // the fractions and cylinder divisions finite and the added amount non-negative.
            this.oldAmmo = Math.max(0, oldAmmo);
            this.newAmmo = Math.max(this.oldAmmo, newAmmo);
            this.maxAmmo = Math.max(1, maxAmmo);
            this.rng = rng;
            setup();
            // style.duration receives this Scene before endTime is assigned, so it sees endTime as
            // 0; the falls are already built.
            this.endTime = style.duration(this);
        }

        private void setup() {
            switch (style.kind) {
                // The old magazine drops from the hand at 0.08 s, drifting backwards against
                // facing, and rests for 0.6 s without tumbling.
                case MAGAZINE:
                    falls.add(new Fall(0.08f, hx - (face > 0 ? 1 : 0), hy + 1f,
                            -10f * face, 20f, magPix(), 0.6f, 0.25f, false, floor));
                    break;
                case CYLINDER:
                    // One spent case is ejected for each chamber that was empty before; a
                    // 6-chamber cylinder with 2 loaded ejects 4 cases, each with a random start
                    // time, jitter and spread.
                    int shells = style.cylinder - loadedBefore();
                    for (int i = 0; i < shells; i++) {
                        falls.add(new Fall(LevelEffectCallback.randomFloat(rng, 0.02f, 0.07f),
                                hx + rng.nextFloat() * 2f - 1f, hy,
                                face * (-20f + rng.nextFloat() * 45f),
                                -LevelEffectCallback.randomFloat(rng, 60f, 30f),
                                new int[][]{{0, 0, style.case1}, {1, 0, style.case2}},
                                0.6f, 0.35f, true, floor));
                    }
                    break;
                case CLIP:
                    // The strip alternates mag1 and mag2 per round. It flies up and forward at
                    // 0.33 s, the moment drawClip plays its big click.
                    int[][] clip = new int[style.clipRounds][];
                    for (int i = 0; i < style.clipRounds; i++) {
                        clip[i] = new int[]{i, 0, i % 2 == 0 ? style.mag1 : style.mag2};
                    }
                    falls.add(new Fall(0.33f, hx - 2f, hy - 3f, 35f * face, -120f,
                            clip, 0.42f, 0.35f, true, floor));
                    break;
            }
        }

        public float frac(int amount) {
            return amount / (float) maxAmmo;
        }

        public int inserts() {
            // Counts the insert steps: the rounds added, capped at maxInserts and never below 1.
            // Old 3 and new 8 with maxInserts 4 gives 4.
            return Math.max(1, Math.min(style.maxInserts, newAmmo - oldAmmo));
        }

        public float shellsEnd() {
            // Four inserts end at 4*0.11+0.12 = 0.56 s, matching the last arrival in drawShells
            // (0.12+3*0.11+0.07 = 0.52) plus a small margin.
            return inserts() * 0.11f + 0.12f;
        }

        public int loadedBefore() {
            // Scales ammo to chambers and rounds to the nearest; 3 of 8 in a 6-chamber cylinder is
            // round(2.25) = 2.
            return Math.min(style.cylinder, Math.round(oldAmmo * style.cylinder / (float) maxAmmo));
        }

        public int loadedAfter() {
            // Any gain loads at least one chamber: old 3 and new 4 of 8 in 6 chambers gives max(3,
            // round(3.0)) = 3. The result is capped at the chamber count.
            int min = loadedBefore() + (newAmmo > oldAmmo ? 1 : 0);
            return Math.min(style.cylinder,
                    Math.max(min, Math.round(newAmmo * style.cylinder / (float) maxAmmo)));
        }

        public int[][] magPix() {
            return new int[][]{
                    {0, 0, style.mag1},
                    {1, 0, style.mag2},
                    {0, 1, style.mag2},
                    {1, 1, style.mag3},
                    {0, 2, style.mag2},
                    {1, 2, style.mag3},
                    {0, 3, style.mag3}
            };
        }

        /**
         * For 0.03 s a bright cross with arms of radius 1, or 2 when big, is drawn, with a dimmer
         * lower arm. For 0.14 s two sparks follow parabolic paths that rise then fall (-5q+9q²)
         * and fade as 1-q; the second spark moves against facing.
         */
        public void click(PixelCanvas pc, float t, float at, float mx, float my, boolean big) {
            float a = t - at;
            if (a >= 0f && a < 0.03f) {
                int r = big ? 2 : 1;
                pc.plot(mx, my, 0xFFFCEC);
                for (int i = 1; i <= r; i++) {
                    pc.plot(mx + i, my, 0xFFFCEC, 0.9f);
                    pc.plot(mx - i, my, 0xFFFCEC, 0.9f);
                    pc.plot(mx, my - i, 0xFFFCEC, 0.9f);
                    pc.plot(mx, my + i, 0xFFFCEC, 0.7f);
                }
            }
            if (a >= 0f && a < 0.14f) {
                float q = a / 0.14f;
                pc.plot(Easing2.Interpolation.addMulAdd(6f * q, 1f, face, mx), my - 2f - 5f * q + 9f * q * q,
                        0xFFDE78, 1f - q);
                pc.plot(mx - face * (1f + 4f * q), my - 1f - 6f * q + 9f * q * q, 0xF6963C, 1f - q);
            }
        }

        public void bar(PixelCanvas pc, float t, float amount, float pulseAt) {
            if (!style.showBar) {
                return;
            }
            // The bar fades in between 0.04 and 0.10 s and fades out over the last 0.2 s before
            // endTime.
            float in = clamp((t - 0.04f) / 0.06f);
            float out = 1f - clamp((t - (endTime - 0.2f)) / 0.2f);
            float alpha = in * out;
            if (alpha <= 0f) {
                return;
            }

            float x = sx + 1f;
            float y = sy - 4f;
            // Ten segments; amount 0.45 gives round(4.5) = 5 filled. During the 0.06 s pulse the
            // filled segments flash white.
            int filled = Math.round(clamp(amount) * 10f);
            boolean pulse = t >= pulseAt && t < pulseAt + 0.06f;
            for (int i = 0; i < 10; i++) {
                float px = x + i;
                pc.plot(px, y - 1f, 0x16121A, 0.55f * alpha);
                pc.plot(px, y + 1f, 0x16121A, 0.55f * alpha);
                boolean on = i < filled;
                pc.plot(px, y, on ? (pulse ? 0xFFFCEC : style.case1) : 0x282832, alpha * (on ? 1f : 0.8f));
            }
            pc.plot(x - 1f, y, 0x16121A, 0.55f * alpha);
            pc.plot(x + 10f, y, 0x16121A, 0.55f * alpha);
        }

        // clip strip drops into the receiver, the bolt closes, then the bar refills
        public void drawClip(PixelCanvas pc, float t) {
            int rounds = style.clipRounds;
            float in = t - 0.12f;
            // The strip is shown from 0.12 to 0.33 s: it rises by eo over the first 0.09 s, then
            // from 0.24 s sinks quadratically up to 6 px.
            if (in >= 0f && in < 0.21f) {
                float q = eo(in / 0.09f);
                float drop = clamp((in - 0.12f) / 0.07f);
                float by = drop * 6f * drop + (hy - q * 8f) + 2f;
                float bx = hx - rounds / 2f;
                for (int i = 0; i < rounds; i++) {
                    // Each column is drawn only while by stays at or above hy+1, so the strip
                    // vanishes as it sinks into the receiver.
                    if (!(by > hy + 1f)) {
                        float px = bx + i;
                        pc.plot(px, by - 1f, style.mag1);
                        pc.plot(px, by, style.tip);
                        pc.plot(px, by + 1f, style.case1);
                        pc.plot(px, by + 2f, style.case2);
                    }
                }
            }
            click(pc, t, 0.33f, hx, hy, true);
            // The bolt slides during 0.47 to 0.56 s and ends on the small click at 0.56 s, the
            // same moment the bar pulses.
            float bolt = t - 0.47f;
            if (bolt >= 0f && bolt < 0.09f) {
                float q = eo(bolt / 0.09f);
                pc.plot(Easing2.Interpolation.addMulAdd(6f * q, -3f, face, hx), hy - 1f, 0xFFFCEC, 1f - q * 0.5f);
                pc.plot(Easing2.Interpolation.addMulAdd(6f * q, -4f, face, hx), hy - 1f, 0xFFDE78, (1f - q) * 0.5f);
            }
            click(pc, t, 0.56f, hx + face * 3, hy - 1f, false);
            // The old level holds until 0.29 s, then eases to the new level over 0.05 s.
            float fill = t < 0.29f
                    ? frac(oldAmmo)
                    : eo((t - 0.29f) / 0.05f) * (frac(newAmmo) - frac(oldAmmo)) + frac(oldAmmo);
            bar(pc, t, fill, 0.56f);
        }

        public void drawMagazine(PixelCanvas pc, float t) {
            float out = t - 0.30f;
            float bx = hx - (face > 0 ? 1 : 0);
            // The new magazine rises 6 px into the hand between 0.30 and 0.38 s, with two faint
            // trailing pixels beneath it, and clicks home at 0.38 s.
            if (out >= 0f && out < 0.08f) {
                float q = eo(out / 0.08f);
                float by = hy + 6f - 6f * q;
                for (int[] p : magPix()) {
                    pc.plot(bx + p[0], by + p[1], p[2]);
                }
                pc.plot(bx, by + 4f, style.mag1, 0.4f);
                pc.plot(bx + 1f, by + 5f, style.mag1, 0.25f);
            }
            click(pc, t, 0.38f, hx, hy, true);
            if (style.chargingHandle) {
                click(pc, t, 0.47f, hx - face * 2f, hy - 2f, false);
            }
            // The old level drains linearly over the first 0.08 s, in step with the old magazine
            // falling. From 0.38 s it refills from 0 to the new level by eo over 0.09 s, and the
            // pulse comes at 0.47 s with the charging-handle click.
            float fill = t < 0.38f
                    ? frac(oldAmmo) * (1f - clamp(t / 0.08f))
                    : frac(newAmmo) * eo((t - 0.38f) / 0.09f);
            bar(pc, t, fill, 0.47f);
        }

        public void drawCylinder(PixelCanvas pc, float t) {
            int n = style.cylinder;
            int loadedBefore = loadedBefore();
            int loadedAfter = loadedAfter();
            float cx = sx + 6f;
            float cy = sy - 6f;
            float bodyIn = clamp((t - 0.04f) / 0.06f);
            float bodyOut = 1f - clamp((t - (endTime - 0.2f)) / 0.2f);
            float cylAlpha = bodyIn * bodyOut;
            // Each newly loaded chamber adds 0.05 s before the cylinder closes. After open+0.02 it
            // turns a third of a revolution over 0.14 s, in the facing direction.
            float turn = (loadedAfter - loadedBefore) * 0.05f;
            float open = 0.2f + turn;
            float spin = t < open + 0.02f ? 0f : eo((t - open - 0.02f) / 0.14f) * (float) (2 * Math.PI / 3);
            float radius = n > 6 ? 3.8f : 3.2f;
            if (cylAlpha > 0f) {
                for (int i = 0; i < n; i++) {
                    // Chamber 0 sits at the top, and the rest are spaced evenly around the centre
                    // 6 px right of and 6 px above the sprite.
                    double a = -Math.PI / 2 + i * Math.PI * 2 / n + spin * face;
                    float px = cx + (float) Math.cos(a) * radius;
                    float py = cy + (float) Math.sin(a) * radius;
                    pc.plot(px, py, 0x16121A, 0.5f * cylAlpha);
                    float insertAt = 0.2f + (i - loadedBefore) * 0.05f;
                    // Chambers already loaded show case1. A chamber being loaded shows case1 from
                    // 0.2+k*0.05 s, flashing white for its first 0.04 s; until then, and for
                    // chambers left empty, it shows dim mag2.
                    if (i >= loadedBefore && (i >= loadedAfter || !(t >= insertAt))) {
                        pc.plot(px, py, style.mag2, cylAlpha * 0.8f);
                    } else {
                        pc.plot(px, py, i >= loadedBefore && t - insertAt < 0.04f
                                ? 0xFFFCEC : style.case1, cylAlpha);
                    }
                }
                pc.plot(cx, cy, style.mag3, cylAlpha * 0.8f);
            }
            for (int i = loadedBefore; i < loadedAfter; i++) {
                // Each round flies from the hand during the 0.04 s before its chamber lights up
                // (0.16 vs 0.20 s for the first), arching up to 3 px via the sine.
                float insertAt = (i - loadedBefore) * 0.05f + 0.16f;
                float a = t - insertAt;
                if (a >= 0f && a < 0.04f) {
                    float q = a / 0.04f;
                    float tx = sx + (face > 0 ? 4 : 7);
                    pc.plot(Easing2.Interpolation.blendBetween(hx, tx, q, tx),
                            sy + 12f - 4f * q - 3f * (float) Math.sin(q * Math.PI),
                            style.case1);
                }
            }
            click(pc, t, open + 0.16f, hx, hy, true);
        }

        public void drawShells(PixelCanvas pc, float t) {
            int n = inserts();
            float tx = sx + (face > 0 ? 3f : 8f);
            float ty = sy + 12f;
            for (int i = 0; i < n; i++) {
                // Shell i leaves the hand at 0.12+i*0.11 s, travels for 0.07 s along an arc to the
                // loading port, and clicks on arrival.
                float ins = 0.12f + i * 0.11f;
                float a = t - ins;
                if (a >= 0f && a < 0.07f) {
                    float q = eo(a / 0.07f);
                    float bx = Easing2.Interpolation.blendBetween(hx - face, tx, q, tx);
                    float by = Easing2.Interpolation.blendBetween(hy + 1f, ty, q, ty)
                            - 3f * (float) Math.sin(q * Math.PI);
                    pc.plot(bx, by, style.shell1);
                    pc.plot(bx + face, by, style.shell2);
                    pc.plot(bx + face * 2, by, style.case1);
                }
                click(pc, t, ins + 0.07f, hx + face, hy + 1f, false);
            }

            // The pump starts 0.01 s after shellsEnd. Three pixels slide out and back along
            // facing, turning from white to yellow halfway, and the big click comes at pump+0.07
            // s.
            float pump = shellsEnd() + 0.01f;
            if (style.pump) {
                float a = t - pump;
                if (a >= 0f && a < 0.12f) {
                    float q = a / 0.12f;
                    float offset = (float) Math.sin(q * Math.PI) * -3f;
                    for (int i = 0; i < 3; i++) {
                        pc.plot(Easing2.Interpolation.addMulAdd(2f + offset, i, face, hx),
                                hy + 1f, q < 0.5f ? 0xFFFCEC : 0xFFDE78, 1f - q);
                    }
                }
                click(pc, t, pump + 0.07f, hx + face * 3f, hy, true);
            }

            int visibleShells = 0;
            for (int i = 0; i < n; i++) {
                if (t >= BufferUtils2.stepStart(i, 0.11f, 0.12f, 0.07f)) {
                    visibleShells++;
                }
            }
            // Each counted shell adds 1/n of the gained fraction; old 2, new 6 of 8 with n=4 adds
            // 0.125 per shell on top of 0.25. Since n is at least 1 the division is defined.
            float base = frac(oldAmmo);
            float add = frac(newAmmo) - base;
            bar(pc, t, base + add * visibleShells / n, style.pump ? pump + 0.07f : shellsEnd());
        }

        public void render(PixelCanvas pc, float t) {
            // Falls are drawn first, so whatever the style draws composites on top of them.
            for (Fall fall : falls) {
                fall.draw(pc, t);
            }
            style.render(this, pc, t);
        }
    }
}
