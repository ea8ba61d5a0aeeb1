/*
 * Draws a mace on a chain whirling around a hero, on a front and a back pixel layer that are
 * re-centred on the hero's sprite at every step. step polls the Source for the spin count and
 * turns the orbit angle at a speed set by that count, and render draws the orbit with a trail and
 * effects scaled by min(3, spins). Once slam records a start time and a target position, spin
 * updates stop and render plays the slam sequence instead: drop, rest, pull back, cracks, ring and
 * debris. stack records a time for a short ring around the hero.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;
import app.util.random.LevelEffectCallback;

/**
 * A chained mace whirls around the hero, faster and hotter with more spins;
 * {@link #slam(Char)} smashes it onto a target.
 */
public class SpinCrushFx extends SkillFx {

    /**
     * Per-level hot colour: L1 grey-blue, L2 near-white, L3 orange.
     */
    private static final int[] HOT = {0xAAB0BE, 0xF0F0FA, 0xFFB046};

    /**
     * SPEED is the orbit speed in radians per second, indexed by spins clamped to 0..3. TRAIL is
     * the trail length per level, which render multiplies by 3.
     */
    private static final float[] SPEED = {0f, 8f, 14f, 22f};
    private static final int[] TRAIL = {0, 3, 6, 10};

    /**
     * Supplies the live spin count. It is read once in the constructor and then on each step that
     * has no slam running.
     */
    public interface Source {
        int spins();
    }

    private final Char hero;
    private final Source src;
    /**
     * A cached copy of src.spins(). It stays frozen while a slam runs, because step skips the
     * refresh then.
     */
    private int spins;

    /**
     * Orbit angle in radians. Where sin(angle) > 0, the chain and ball draw on the front layer;
     * otherwise they draw behind the hero.
     */
    private float angle = 0;
    /**
     * Starts far in the past, so for any time from about zero onward the stack-ring factor (time -
     * stackT) / 0.22 is above 1 and no ring draws until stack() is called.
     */
    private float stackT = -9f;

    /**
     * Slam: start time (< 0 = none), target pixel position, spins at slam time.
     */
    private float slamT = -1f, targetX, targetY;
    /**
     * At least 1. It sets the crack length, the impact ring radius and the debris count.
     */
    private int slamSpins;

    public SpinCrushFx(Char hero, Source spins) {
        super(128, 128, true);
        this.hero = hero;
        this.src = spins;
        this.spins = spins.spins();
        place();
        redraw();
    }

    /**
     * The mace head: dark rim, grey core, highlight; an optional hot spark.
     */
    private static void ball(PixelCanvas c, float x, float y, float flash) {
        x = Math.round(x);
        y = Math.round(y);
        final int RIM = 0x1E1E28;
        // The 3x3 grey core drawn next, with rim pixels at the four tips and eight shoulder cells,
        // gives a round head 5 pixels across centred on the rounded point.
        for (int[] p : new int[][]{{0, -2}, {-2, 0}, {2, 0}, {0, 2}}) c.plot(x + p[0], y + p[1], RIM);
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) c.plot(x + dx, y + dy, 0x5C6070);
        for (int[] p : new int[][]{{-2, -1}, {-2, 1}, {2, -1}, {2, 1}, {-1, -2}, {1, -2}, {-1, 2}, {1, 2}})
            c.plot(x + p[0], y + p[1], RIM);
        c.plot(x - 1, y - 1, 0xBEC4D2);
        c.plot(x, y - 1, 0xBEC4D2, 0.6f);
        // The spark always uses the level-3 orange, whatever the current level.
        if (flash > 0) c.plot(x + 1, y + 1, HOT[2], flash);
    }

    /**
     * The chain: dotted hero→ball.
     */
    private static void chain(PixelCanvas c, float fromX, float fromY, float toX, float toY) {
        float dx = toX - fromX, dy = toY - fromY;
        // One step per pixel of distance. Only every second step is plotted, and t stays below 1.
        // Example: a distance of 10 gives 11 steps and dots at s = 0, 2, …, 10, which is 6 dots,
        // with the last at t = 10/11.
        int steps = (int) Math.hypot(dx, dy) + 1;
        for (int s = 0; s < steps; s += 2) {
            float t = s / (float) steps;
            c.plot(dx * t + fromX, t * dy + fromY, 0x9698A4, 1f);
        }
    }

    private float heroX() {
        // The chain anchor sits 3 px right of and 1 px above the sprite centre.
        return hero.sprite.center().x + 3f;
    }

    private float heroY() {
        return hero.sprite.center().y - 1f;
    }

    // the ball's flat elliptic orbit around the hero
    private float orbitX(float a) {
        // An ellipse 11 px wide on each side and 5 px high, centred 4 px below the sprite centre,
        // so the orbit looks flat like a ring on the ground.
        return hero.sprite.center().x + 11f * (float) Math.cos(a);
    }

    private float orbitY(float a) {
        return hero.sprite.center().y + 4f + 5f * (float) Math.sin(a);
    }

    private void place() {
        Visual v = hero.sprite;
        // Without a sprite the layers keep their old origin.
        if (v == null) return;
        PointF c = v.center();
        // The canvases are 128 px, so an offset of 64 puts the hero at their centre. The back
        // layer copies the front's origin so the two stay aligned.
        front.origin(c.x - 64f, c.y - 64f);
        back.origin(front.ox, front.oy);
    }

    @Override
    public boolean finished(float time) {
        if (hero.sprite == null || !hero.isAlive()) return true;
        // The mace is drawn until 0.08 + 0.12 + 0.28 = 0.48 s, and the impact ring ends at 0.08 +
        // 0.36 = 0.44 s. The 0.64 s limit leaves room for the later effects.
        if (slamT >= 0) return time - slamT >= 0.64f;
        return spins <= 0;
    }

    @Override
    public void render(float time) {
        PixelCanvas front = this.front, back = this.back;
        PointF c = hero.sprite.center();

        // ===== slam: drop onto the target → rest on the impact → pulled back to the hero =====
        if (slamT >= 0) {
            final float WIND = 0.08f, SWING = 0.12f, BURST = 0.28f;
            float t = time - slamT;
            if (t >= WIND) {
                // cracks spreading from the impact point
                float u = t - WIND, HI = 1f - PixelCanvas.clamp((u - 0.25f) / 0.25f), us = PixelCanvas.easeOut(u / 0.06f);
                for (int k = 0; k < 7; k++) {
                    double a = Math.toRadians(k * 51 + 10);
                    // Seven cracks spaced 51° apart from 10°. Their base lengths cycle 7, 11, 15,
                    // plus slamSpins. Example: k = 4 with 3 spins gives 7 + 4 + 3 = 14.
                    int len = 7 + (k % 3) * 4 + slamSpins;
                    for (int i = 2; i < 2 + len * us; i++) {
                        float wobble = (float) Math.sin(i * 1.7 + k) * 0.8f;
                        float sx = BufferUtils2.scaledOffset((float) Math.cos(a), i, targetX, wobble);
                        float sy = Easing2.Interpolation.mulAdd((float) Math.sin(a), i, 0.5f, targetY + 5);
                        back.plot(sx, sy, 0x181214, 0.9f * HI);
                        // A fainter, lighter pixel one row below each dark crack pixel.
                        back.plot(sx, sy + 1, 0x786E64, 0.4f * HI);
                    }
                }
            }
            // mace position: falling onto the target, resting there, then pulled back to the hero
            float mx, my;
            if (t < WIND) {
                float wu = t / WIND;                                // drops from above with a hot streak
                // The mace moves from (targetX - 2, targetY - 22) toward (targetX, targetY - 3) as
                // w goes from 0 to 1.
                float w = PixelCanvas.easeOut(wu) * PixelCanvas.easeOut(wu);
                mx = targetX - 2 + w * 2f;
                my = targetY - 22 + w * 19f;
                // Five streak pixels trail above the falling head, with alpha from 0.58 down to
                // 0.1.
                for (int i = 1; i < 6; i++)
                    front.plot(mx, my - i * 2.2f, HOT[2], 0.7f - i * 0.12f);
            } else if (t < WIND + SWING) {
                mx = targetX;                                   // resting on the impact
                my = targetY - 3;
            } else {
                float e = PixelCanvas.easeOut((t - WIND - SWING) / BURST);   // pulled back to the hero
                mx = Easing2.Interpolation.linear(heroX() + 2f, targetX, e, targetX);
                // my runs from targetY - 3 at e = 0 to heroY() + 4 at e = 1.
                my = targetY - 3f + (heroY() + 4f - targetY + 3f) * e;
            }
            // After 0.48 s the chain and ball are no longer drawn.
            if (t < WIND + SWING + BURST) {
                chain(front, heroX(), heroY(), mx, my);
                ball(front, mx, my, t < WIND + SWING ? 0.8f : 0f);
            }
            // Before impact, only the falling mace is drawn.
            if (t < WIND) return;
            float u = t - WIND;
            if (u < 0.06f) {                         // white flash
                for (int i = -6; i <= 6; i++) {
                    // The flash forms a cross 13 px across, with alpha from 1 at the centre to 1/7
                    // at the ends. The vertical arm is squashed by 0.6.
                    float k = 1f - Math.abs(i) / 7f;
                    front.plot(targetX + i, targetY, 0xFFFAEC, k);
                    front.plot(targetX, targetY + i * 0.6f, 0xFFFAEC, k);
                }
            }
            float ring = PixelCanvas.clamp(u / 0.36f);
            if (ring < 1f) {
                // impact ring, wider with more spins
                float r = slamSpins * 0.1f + 0.8f;
                for (int i = 0; i < 28; i++) {
                    double an = i / 28.0 * Math.PI * 2;
                    float rx = targetX + LevelEffectCallback.easeOutScaled(ring, r * 16f, 4f) * (float) Math.cos(an);
                    float ry = LevelEffectCallback.easeOutScaled(ring, 7f * r, 2f) * (float) Math.sin(an) + (targetY + 4);
                    // The ring is white for its first 30% and tan after that, and fades as 1 -
                    // ring.
                    back.plot(rx, ry, ring < 0.3f ? 0xFFFAEC : 0xBEB096, 1f - ring);
                }
            }
            // debris thrown up from the impact
            int dust = slamSpins * 3 + 8;
            for (int i = 0; i < dust; i++) {
                float ang = PixelCanvas.hash(i, 21) * -3f;
                float dist = PixelCanvas.hash(i, 22) * 22 + 18;
                // Each particle has its own cutoff of 0.25 + 0.2 × hash(i, 23). The hash is keyed
                // by particle index and a separate seed for each quantity.
                if (u >= PixelCanvas.hash(i, 23) * 0.2f + 0.25f) continue;
                float px = (float) Math.cos(ang) * dist * u * 2.2f + targetX;
                float py = Easing2.Interpolation.mulAdd(u, 120f, u, (float) Math.sin(ang) * dist * u * 1.6f + (targetY + 2));
                front.plot(px, py, 0x6E6460, 1f);
                front.plot(px + 1, py, 0x46403E, 0.8f);
            }
            // Returning here skips the normal orbit drawing while a slam runs.
            return;
        }

        // Zero or negative spins draw nothing.
        int lvl = Math.min(3, spins);
        if (lvl <= 0) return;
        if (lvl >= 3) {                      // the air ripples at full spin
            for (int i = 0; i < 16; i++) {
                // 16 points of a ring that turns at 8 rad/s.
                double an = i / 16.0 * Math.PI * 2 + time * 8f;
                back.plot(c.x + 13f * (float) Math.cos(an), c.y + 6 + 5f * (float) Math.sin(an), 0xBEB096, 0.35f);
            }
        }

        // the mace whirls round the hero with a hot trail
        int len = TRAIL[lvl] * 3;
        int hot = HOT[lvl - 1];
        for (int i = len; i > 0; i--) {
            // Each trail point lies 0.08 rad behind the one before it. At level 3 the trail covers
            // 30 × 0.08 = 2.4 rad.
            float ta = angle - i * 0.08f;
            // The layer is chosen per point, so the trail passes behind the hero on the far half
            // of the orbit.
            PixelCanvas layer = Math.sin(ta) > 0 ? front : back;
            float alpha = Easing2.Interpolation.levelAlpha(lvl, 0.15f, 0.55f, 1f - i / (float) (len + 1));
            layer.plot(orbitX(ta), orbitY(ta), hot, alpha);
            if (lvl >= 2)
                layer.plot(c.x + (float) Math.cos(ta) * 9.35f, c.y + 4 + (float) Math.sin(ta) * 4.25f, hot, alpha * 0.6f);
        }

        // chain + ball
        chain(Math.sin(angle) > 0 ? front : back, heroX(), heroY(), orbitX(angle), orbitY(angle));
        ball(Math.sin(angle) > 0 ? front : back, orbitX(angle), orbitY(angle), lvl >= 3 ? 0.9f : 0f);

        // ===== full spin: hot sparks fly off the ball =====
        if (lvl >= 3) {
            // Sparks are born 30 per second, and only the 6 newest ids are checked, so no spark
            // lasts past 6/30 = 0.2 s whatever its life.
            int tick = (int) (time * 30);
            for (int k = 0; k < 6; k++) {
                int id = tick - k;
                float lt = time - id / 30f;
                float life = 0.15f + PixelCanvas.hash(id, 9) * 0.15f;
                if (lt < 0 || lt >= life) continue;
                // Winds the angle back to where the ball was when the spark was born, using the
                // level-3 speed.
                float fa = angle - SPEED[3] * lt;
                float dist = 14 + PixelCanvas.hash(id, 8) * 14;
                front.plot(orbitX(fa) - (float) Math.sin(fa) * dist * lt * 3f,
                        Easing2.Interpolation.mulAdd(lt, 30f, lt, (float) Math.cos(fa) * dist * 0.5f * lt * 3f + orbitY(fa)),
                        HOT[2], 1f - lt / life);
            }
        }

        // stack pop: an expanding ring around the hero
        float k = (time - stackT) / 0.22f;
        if (k >= 0 && k < 1) {
            for (int i = 0; i < 20; i++) {
                double an = i / 20.0 * Math.PI * 2;
                front.plot(c.x + LevelEffectCallback.easeOutScaled(k, 10f, 6f) * (float) Math.cos(an), c.y + 4 + LevelEffectCallback.easeOutScaled(k, 4f, 3f) * (float) Math.sin(an), 0xFFFAEC, (1f - k) * 0.8f);
            }
        }
    }

    /**
     * Slams the mace onto the target's pixel position; ignored while a slam is running.
     */
    public void slam(Char target) {
        // The call is ignored while a slam is already running, or when there is no target or
        // target sprite.
        if (slamT >= 0 || target == null || target.sprite == null) return;
        slamT = time;
        // The minimum of 1 gives a slam at zero spins a size to draw with.
        slamSpins = Math.max(1, spins);
        PointF p = target.sprite.center();
        targetX = p.x;
        targetY = p.y;
    }

    /**
     * Is a slam in progress?
     */
    public boolean slamming() {
        return slamT >= 0;
    }

    public void stack() {
        stackT = time;
    }

    @Override
    public void step(float time, float elapsed) {
        if (slamT < 0) {                         // a slam freezes the spin
            spins = src.spins();
            // advance the orbit at the speed for the current spins
            angle = Easing2.Interpolation.linear(elapsed, time, SPEED[Math.min(3, Math.max(0, spins))], angle);
        }
        // Runs even during a slam, so the layers follow a moving hero.
        place();
    }

    @Override
    public void update() {
        // The effect is shown only while the hero's sprite exists and is visible.
        shown(hero.sprite != null && hero.sprite.visible);
        super.update();
    }
}
