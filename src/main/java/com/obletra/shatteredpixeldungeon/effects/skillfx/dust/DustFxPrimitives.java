/*
 * Static drawing helpers for a dust-and-ink skill effect, each painting one element of a frame
 * onto the SmoothCanvas layers held by a DustFxContext: back, front and frontGlow. Timed methods
 * take an age, or an elapsed time and a life, and turn it into a progress value and a fade each
 * call, so a caller animates by calling again with a later age. Per-particle variety comes from
 * SmoothCanvas.hash and LevelEffectCallback.hashNoise keyed by a seed and particle index. The arc,
 * blade and weave methods fill the context's shared bufX/bufY/bufW scratch arrays and hand them to
 * taperedRibbon, so each ribbon overwrites the last one's points. drawDriftingPetalScatter hands
 * every petal to drawSoftDustPetal, drawSmoothHitFlash draws through drawEnemyMask, and gentleWave
 * supplies the wobble for the feibai arc and blade.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx.dust;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;

/**
 * Has no fields, so every value it reads or writes lives in the DustFxContext, the SmoothCanvas
 * objects or the arguments passed to each method.
 */
public final class DustFxPrimitives {

    /**
     * Draws dust drawn in toward (x, y) during the open window from startAt to startAt + duration:
     * four large billows on the back layer plus count small motes that spiral inward on the front
     * layers.
     */
    public static void drawAmbientGatherDust(DustFxContext ctx,
                                             float x,
                                             float y,
                                             float age,
                                             float startAt,
                                             float duration,
                                             int seed,
                                             float voice,
                                             int count) {
        // Both bounds are exclusive, so nothing is drawn at exactly startAt or at the end; with
        // duration 0 this always returns, so the division below never sees a zero duration.
        if (age <= startAt || age >= startAt + duration) {
            return;
        }
        // Example: startAt 0.2, duration 0.5 and age 0.45 give prog 0.5.
        float prog = (age - startAt) / duration;
        float rise = SmoothCanvas.smoothstep(prog / 0.3f);
        // Multiplying by rise lets whichever ramp is smaller cap the veil: the fade-in argument
        // reaches 1 at prog 0.3 and the fade-out argument stays at or above 1 until prog 0.65.
        float veil = SmoothCanvas.smoothstep((1.0f - prog) / 0.35f) * rise;
        if (veil > 0.004f) {
            // slow swirling clouds closing in on the centre
            for (int k = 0; k < 4; k++) {
                // The k * 1.5707964 term, a quarter turn, spaces the four billows around the
                // centre, and 2.2 * prog turns them all together as the gather advances.
                float ang = LevelEffectCallback.hashNoise(0.7f, 2.2f * prog + k * 1.5707964f, seed, k);
                // The radius shrinks as easeIn(prog) grows; with an easeIn value of 1 and voice 1
                // it is 9 * 0.35 = 3.15.
                float r = (1.0f - SmoothCanvas.easeIn(prog) * 0.65f) * (9.0f * voice);
                float bx = (float) Math.cos(ang) * r + x;
                float by = Easing2.Interpolation.blend((float) Math.sin(ang), r, 0.72f, y);
                float base = SmoothCanvas.hash(seed, k + 10) * 1.8f + 2.6f;
                float size = Easing2.Interpolation.easeBlend(prog, 0.22f, 1.0f,
                        (SmoothCanvas.smoothstep(prog / 0.35f) * 0.35f + 0.65f) * base);
                // Each billow gets seed k * 7 + seed, so the four clouds pass different seeds to
                // dustBillow; the 1.2 added to by lowers them slightly below the orbit.
                ctx.back.dustBillow(bx, by + 1.2f, size, 4474450, 8816788, 12235430, 13422810, veil * 0.44f,
                        k * 7 + seed);
            }
        }
        // With count 0 no mote is drawn, and the 2π / count division inside is never reached.
        for (int k = 0; k < count; k++) {
            // Each mote starts late by t0 and p rescales the rest of the window to 0..1; for
            // example, a hash of 0.5 gives t0 0.16, and prog 0.58 then gives p = 0.42 / 0.84 =
            // 0.5.
            float t0 = SmoothCanvas.hash(seed, k + 60) * 0.32f;
            float p = (prog - t0) / (1.0f - t0);
            if (p <= 0.0f || p >= 1.0f) {
                continue;
            }
            // Fades in over the first quarter of p and out over the last 0.3, multiplied so both
            // ends stay faint.
            float fade = SmoothCanvas.smoothstep((1.0f - p) / 0.3f) * SmoothCanvas.smoothstep(p / 0.25f);
            if (fade <= 0.004f) {
                continue;
            }
            // Spreads motes evenly by 2π / count, then jitters each by up to 0.45 times its hash;
            // with count 8, mote 2 sits near a quarter turn.
            float ang = SmoothCanvas.hash(seed, k + 20) * 0.45f + (float) k * (float) (Math.PI * 2.0 / count);
            float reach = (SmoothCanvas.hash(seed, k + 40) * 8.5f + 7.5f) * voice;
            // The orbit closes to 10% of reach when easeIn(p) is 1, pulling every mote to just
            // around the centre.
            float r = (1.0f - SmoothCanvas.easeIn(p) * 0.9f) * reach;
            float spin = p * 2.4f + ang;
            float px = (float) Math.cos(spin) * r + x;
            float py = Easing2.Interpolation.blend((float) Math.sin(spin), r, 0.72f, y);
            int color;
            // Tests run in order, so k % 5 wins over k % 7: k = 35 takes the first colour, while k
            // = 14, which is even, takes the second.
            if (k % 5 == 0) {
                color = 12235430;
            } else if (k % 7 == 0) {
                color = 15651992;
            } else if (k % 2 == 0) {
                color = 13422810;
            } else {
                color = 8816788;
            }
            // Every third mote is a streak instead of a dot; k = 0 is both a streak and, below, a
            // glow.
            if (k % 3 == 0) {
                // streak from where the mote was a moment earlier
                float prev = Math.max(0.0f, p - 0.1f);
                float prevR = (1.0f - SmoothCanvas.easeIn(prev) * 0.9f) * reach;
                float prevSpin = prev * 2.4f + ang;
                ctx.front.taperedStreak((float) Math.cos(prevSpin) * prevR + x,
                        Easing2.Interpolation.blend((float) Math.sin(prevSpin), prevR, 0.72f, y), px, py, color,
                        fade * 0.78f, 0.34f);
            } else {
                float dot = SmoothCanvas.hash(seed, k + 80) * 0.34f + 0.28f;
                ctx.front.ellipseFill(px, py, dot, dot, color, fade * 0.88f);
            }
            // The glow depends only on k % 7, not on the colour picked above, so mote 0 gets a
            // glow even though its colour comes from the k % 5 branch.
            if (k % 7 == 0) {
                ctx.frontGlow.ellipseFill(px, py, 0.55f, 0.55f, 15651992, fade * 0.42f);
            }
        }
    }

    /**
     * Tints the struck enemy's silhouette; it draws only when the attack hit, a mask exists and
     * alpha is visible.
     */
    public static void drawEnemyMask(DustFxContext ctx, SmoothCanvas canvas, int color, float alpha, float offX, float offY) {
        if (!ctx.attackHit || ctx.enemyMask == null || alpha <= 0.004f) {
            return;
        }
        Char enemy = ctx.enemy;
        // A living enemy with a sprite is masked at its sprite's current place; a dead enemy, a
        // missing sprite or a null enemy falls back to the left, top and scale stored in the
        // context.
        if (enemy != null && enemy.isAlive() && enemy.sprite != null) {
            canvas.fillSpriteMask(ctx.enemyMask, enemy.sprite, color, alpha, offX, offY);
        } else {
            canvas.fillSpriteMaskAt(ctx.enemyMask, ctx.enemyLeft + offX, ctx.enemyTop + offY, ctx.enemySx, ctx.enemySy, color, alpha);
        }
    }

    /**
     * Draws one petal as two soft puffs under two nested diamonds; the frontGlow puff always goes
     * to the context's glow layer, and the rest go to the canvas passed in.
     */
    public static void drawSoftDustPetal(DustFxContext ctx,
                                  SmoothCanvas canvas,
                                  float x,
                                  float y,
                                  float size,
                                  float ang,
                                  float facing,
                                  int color,
                                  int core,
                                  float alpha) {
        if (alpha <= 0.005f || size < 0.25f) {
            return;
        }
        // Maps |cos(facing)| into 0.38..1, so facing 0 gives a full-height petal and facing π/2
        // squashes the height to 38%, which looks like the petal turning edge-on.
        float roll = Math.abs((float) Math.cos(facing)) * 0.62f + 0.38f;
        float hx = 1.35f * size;
        float hy = 0.68f * size * roll;
        // The floors keep the puffs visible on tiny petals: at size 0.25, hx is 0.3375 and hx *
        // 1.25 is about 0.42, so softLen becomes 1.0.
        float softLen = Math.max(1.0f, hx * 1.25f);
        float softWid = Math.max(0.55f, hy * 1.15f);

        ctx.frontGlow.softPuff(x, y, hx * 1.65f, softLen, core, alpha * 0.72f);
        canvas.softPuff(x, y, hx * 1.05f, softWid, core, alpha * 0.60f);
        // The larger diamond uses the core colour and the smaller one the main colour, drawn after
        // it so a rim of core shows around it.
        canvas.diamond(x, y, hx * 0.92f, hy * 0.85f, ang, core, alpha * 0.78f);
        canvas.diamond(x, y, hx * 0.56f, hy * 0.52f, ang, color, alpha * 0.98f);
    }

    /**
     * Adds two sines weighted 0.65 and 0.35, so the result always stays within -1..1; with all
     * inputs 0 it returns 0.
     */
    public static float gentleWave(float travel, float sway, float phase) {
        return (float) Math.sin(travel * 3.0f - sway * 4.2f + phase) * 0.65f
             + (float) Math.sin(phase * 1.5f + (sway * 2.8f + travel * 5.6f)) * 0.35f;
    }

    /**
     * Draws a dagger pointing along ang with its head at (x, y): streaks run from a tail 1.65 *
     * len behind, and three nested diamonds form the head.
     */
    public static void drawDustDagger(DustFxContext ctx,
                               float x,
                               float y,
                               float ang,
                               float len,
                               float wid,
                               float alpha,
                               int color,
                               boolean bright) {
        if (alpha <= 0.005f) {
            return;
        }
        float nx = (float) Math.cos(ang);
        float ny = (float) Math.sin(ang);
        // Example: ang 0, len 10 and x 0 put the tail at -16.5 and the glow end cx at 5.5, just
        // past the head.
        float ox = x - nx * len * 1.65f;
        float oy = y - ny * len * 1.65f;
        float cx = x + nx * len * 0.55f;
        float cy = y + ny * len * 0.55f;
        // The back streak is pushed 0.30 down and drawn wider, giving a drop shadow under the glow
        // and front strokes.
        ctx.back.taperedStreak(ox, oy + 0.30f, cx, cy + 0.30f, 658192, alpha * 0.88f, wid * 2.15f);
        ctx.frontGlow.taperedStreak(ox, oy, cx, cy, bright ? 15651992 : 13422810, alpha * (bright ? 0.65f : 0.44f), wid * (bright ? 2.00f : 1.60f));
        // Unlike the glow streak, which runs on to cx, this one stops at the head point.
        ctx.front.taperedStreak(ox, oy, x, y, color, alpha * 0.86f, wid * 0.88f);
        ctx.front.diamond(x, y, len * 0.58f, wid * 0.92f, ang, 658192, alpha * 0.90f);
        ctx.front.diamond(x, y, len * 0.52f, wid * 0.62f, ang, color, alpha * 0.98f);
        // The smallest, innermost diamond is shifted 0.08 * len forward, so the brightest point
        // sits toward the tip.
        ctx.front.diamond(x + nx * len * 0.08f, y + ny * len * 0.08f, len * 0.34f, wid * 0.30f, ang, 16777215, alpha);
    }

    /**
     * Draws seven cracks radiating from (x, y), each a bent three-point polyline scaled by radius,
     * first as a wide underlay and then as a thin line on top.
     */
    public static void drawAshFissures(DustFxContext ctx, float x, float y, float radius, float alpha, float heavy) {
        if (alpha <= 0.004f || radius <= 0.02f) {
            return;
        }
        // ang and len are indexed together, so both tables must keep the same length.
        final float[] ang = new float[]{-0.18f, 0.56f, 1.24f, 2.10f, 2.84f, -2.32f, -1.02f};
        final float[] len = new float[]{12.5f, 10.5f, 9.0f, 11.5f, 11.0f, 10.0f, 9.5f};
        for (int i = 0; i < ang.length; i++) {
            float l = len[i] * radius;
            float a = ang[i];
            // Alternates the bend sign so neighbouring cracks kink in opposite directions.
            float bend = i % 2 == 0 ? 0.18f : -0.19f;
            float mx = Easing2.Interpolation.blend((float) Math.cos(a), l, 0.40f, x);
            // Vertical offsets are squeezed by 0.74, flattening the pattern onto the ground; for
            // crack 0 at radius 1, l is 12.5 and my sits about 0.66 above y.
            float my = y + (float) Math.sin(a) * l * 0.40f * 0.74f;
            // Crack 0's end angle is -0.18 + 0.18 = 0, so at radius 1 it ends at x + 12.5.
            float[] fx = new float[]{x, mx, x + (float) Math.cos(a + bend) * l};
            float[] fy = new float[]{y, my, Easing2.Interpolation.blend((float) Math.sin(a + bend), l, 0.74f, y)};
            ctx.back.polyline(fx, fy, 3, 1315868, alpha * 0.78f, 0.50f);
            // The thin line's colour switches on heavy > 0.5, and its alpha also comes from heavy
            // through clampBlend.
            ctx.back.polyline(fx, fy, 3, heavy > 0.5f ? 15527668 : 12235430,
                    Easing2.Interpolation.clampBlend(heavy, 0.58f, 0.32f, alpha), 0.22f);
        }
    }

    /**
     * Draws a sweeping slash along an elliptical arc from a0 to a1 with radii rx, ry, rotated by
     * ang around (x, y): four dark wobbling strands on the back layer, two thin strands on the
     * front, then crescent and outline highlights.
     */
    public static void drawHeavyFeibaiArc(DustFxContext ctx,
                                          float x,
                                          float y,
                                          float rx,
                                          float ry,
                                          float a0,
                                          float a1,
                                          float voice,
                                          float alpha,
                                          float wave,
                                          int index,
                                          float ang,
                                          boolean bright) {
        // Skips spans under 0.05 radians in either direction, because a1 may be less than a0.
        if (alpha <= 0.005f || Math.abs(a1 - a0) < 0.05f) {
            return;
        }
        float ca = (float) Math.cos(ang);
        float sa = (float) Math.sin(ang);
        // Every ribbon here writes 44 points, so ctx.bufX, bufY and bufW must hold at least 44
        // entries or indexing throws.
        final int n = 44;
        // Each table has one entry per back strand and must keep exactly four entries to match the
        // loop bound below.
        final float[] band = new float[]{-0.58f, -0.46f, -0.18f, 0.20f};
        final float[] strand = new float[]{1.95f, 1.42f, 1.12f, 0.50f};
        final int[] colors = new int[]{658192, 658192, 4474450, 8816788};
        final float[] alphaBase = new float[]{0.38f, 0.86f, 0.72f, 0.44f};
        final float[] phaseBase = new float[]{0.30f, 0.00f, 1.90f, 3.60f};
        final float[] widthBase = new float[]{0.44f, 0.36f, 0.28f, 0.38f};
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < n; k++) {
                // Dividing by n - 1 makes t run from 0 at k = 0 to exactly 1 at k = 43, so the
                // strand covers the whole sweep.
                float t = k / (float) (n - 1);
                float ang0 = a0 + (a1 - a0) * t;
                float curve = gentleWave(ang0, wave, index * 0.10f + phaseBase[i]);
                // The wobble weight falls from 1 at the start of the arc to 0 at its end, so
                // strands begin ragged and converge at the finish.
                float edge = (float) Math.pow(1.0f - t, 0.9);
                float b = (band[i] + curve * widthBase[i] * edge) * voice;
                float px = (rx + b) * (float) Math.cos(ang0);
                float py = Easing2.Interpolation.clampBlend(b, 0.80f, ry, (float) Math.sin(ang0));
                // Rotates the local point by ang and then translates it to (x, y): x' = px cos -
                // py sin + x and y' = px sin + py cos + y.
                ctx.bufX[k] = px * ca + x - py * sa;
                ctx.bufY[k] = py * ca + (px * sa + y);
                float endTaper = Easing2.Interpolation.clampBlend(t, 0.65f, 0.48f, (float) Math.pow(Math.sin(t * Math.PI), 0.62));
                // sin(tπ) raised to 0.62 is zero at both ends; the 0.06 floor keeps the ribbon
                // from vanishing at its tips.
                ctx.bufW[k] = Math.max(0.06f, strand[i] * voice * endTaper);
            }
            // Each strand must be drawn before the next pass overwrites the shared buffers.
            ctx.back.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, n, colors[i], alpha * alphaBase[i]);
        }

        final float[] eyeBand = new float[]{-0.34f, 0.08f};
        final int[] eyeColor = new int[]{12235430, 15527668};
        final float[] eyeAlpha = new float[]{0.74f, 0.90f};
        for (int i = 0; i < eyeBand.length; i++) {
            for (int k = 0; k < n; k++) {
                float t = k / (float) (n - 1);
                float ang0 = a0 + (a1 - a0) * t;
                // The pulse is remapped from -1..1 to 0..1 and varies along the sweep, giving the
                // two front strands a beaded width.
                float pulse = (float) Math.sin(Easing2.Interpolation.clampBlend(i, 2.5f, 7.0f, ang0) + index) * 0.5f + 0.5f;
                float endTaper = Easing2.Interpolation.clampBlend(t, 0.68f, 0.45f, (float) Math.pow(Math.sin(t * Math.PI), 0.62));
                float b = eyeBand[i] * voice;
                float px = (rx + b * 0.58f) * (float) Math.cos(ang0);
                float py = (ry + b * 0.46f) * (float) Math.sin(ang0);
                ctx.bufX[k] = px * ca + x - py * sa;
                ctx.bufY[k] = py * ca + (px * sa + y);
                ctx.bufW[k] = Easing2.Interpolation.clampBlend(pulse, 0.80f, 0.40f, 0.25f * voice * endTaper);
            }
            ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, n, eyeColor[i], alpha * eyeAlpha[i]);
        }

        ctx.frontGlow.crescentArc(x, y, rx + 0.14f * voice, ry + 0.11f * voice, a0, a1,
                0.96f * voice, bright ? 15651992 : 13422810, alpha * 0.80f, 32, 0.78f, ang);
        ctx.front.crescentArc(x, y, rx + 0.18f * voice, ry + 0.14f * voice, a0, a1,
                0.58f * voice, 15527668, alpha * 0.98f, 40, 0.80f, ang);
        // This crescent and the outline below begin 14% into the sweep; for a0 0 and a1 2 they
        // start at 0.28.
        ctx.front.crescentArc(x, y, rx + 0.28f * voice, ry + 0.22f * voice,
                a0 + (a1 - a0) * 0.14f, a1, 0.28f * voice, 16777215, alpha,
                34, 0.82f, ang);
        ctx.front.ellipseOutline(x, y, rx - 0.72f * voice, ry - 0.58f * voice,
                bright ? 15651992 : 13422810, alpha * 0.74f, 0.32f,
                34, a0 + (a1 - a0) * 0.14f, a1, ang);
    }

    /**
     * Draws a straight slash from (x, y) to (hx, hy) as layered streaks plus wobbling edge strands
     * and a pulsing inner pair.
     */
    public static void drawHeavyFeibaiBlade(DustFxContext ctx,
                                            float x,
                                            float y,
                                            float hx,
                                            float hy,
                                            float wid,
                                            float alpha,
                                            float wave,
                                            int index,
                                            boolean bright) {
        if (alpha <= 0.005f) {
            return;
        }
        float dx = hx - x;
        float dy = hy - y;
        // The floor avoids dividing by zero; for a zero-length blade, dx and dy are 0, so the
        // normal below comes out as (0, 0).
        float len = (float) Math.max(0.0001f, Math.hypot(dx, dy));
        // (px, py) is the unit normal, the direction turned a quarter turn; dx 3 and dy 4 give len
        // 5 and normal (-0.8, 0.6).
        float px = -dy / len;
        float py = dx / len;

        // Three shadow passes step down from 0.50 to 0.40 to 0 offset while narrowing, making a
        // soft drop shadow.
        ctx.back.taperedStreak(x, y + 0.50f, hx, hy + 0.50f, 658192, alpha * 0.34f, wid * 3.15f);
        ctx.back.taperedStreak(x, y + 0.40f, hx, hy + 0.40f, 658192, alpha * 0.78f, wid * 2.25f);
        ctx.back.taperedStreak(x, y, hx, hy, 4474450, alpha * 0.62f, wid * 1.75f);

        final int strands = 2;
        // Both strand passes write 22 points into the shared buffers, so they need at least 22
        // entries.
        final int n = 22;
        final float[] side = new float[]{-1.0f, 1.0f};
        // taper[s] is added to gentleWave's phase, so the two edges wobble out of step rather than
        // mirroring each other.
        final float[] taper = new float[]{0.0f, 2.20f};
        for (int s = 0; s < strands; s++) {
            for (int k = 0; k < n; k++) {
                float t = k / (float) (n - 1);
                float curve = gentleWave(len * t * 0.12f, wave, index * 0.10f + taper[s]);
                float edge = side[s] * wid;
                float b = Easing2.Interpolation.clampBlend(curve, 0.26f, Easing2.Interpolation.powerBlend(1.0f, t, 0.32f, 0.58f), edge);
                ctx.bufX[k] = x + dx * t + px * b;
                ctx.bufY[k] = y + dy * t + py * b;
                // The width follows sin(tπ) raised to 0.65 with a 0.05 floor, thickest mid-blade
                // and thin at both ends.
                ctx.bufW[k] = Math.max(0.05f, wid * 0.88f * (float) Math.pow(Math.sin(t * Math.PI), 0.65));
            }
            ctx.back.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, n, 658192, alpha * 0.54f);
        }

        final float[] innerSide = new float[]{-0.42f, 0.42f};
        final int[] innerColor = new int[]{12235430, 15527668};
        final float[] innerAlpha = new float[]{0.38f, 0.42f};
        for (int s = 0; s < innerSide.length; s++) {
            for (int k = 0; k < n; k++) {
                float t = k / (float) (n - 1);
                float pulse = (float) Math.sin(len * t * 0.40f + index + s * 2.0f) * 0.48f + 0.52f;
                // The inner strands sit at ±0.42 * 0.78, about ±0.33 of wid, from the centre line.
                float edge = innerSide[s] * wid * 0.78f;
                ctx.bufX[k] = x + dx * t + px * edge;
                ctx.bufY[k] = y + dy * t + py * edge;
                ctx.bufW[k] = Easing2.Interpolation.clampBlend(pulse, 0.75f, 0.45f, wid * innerAlpha[s] * (float) Math.sin(t * Math.PI));
            }
            ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, n, innerColor[s], alpha * 0.88f);
        }

        ctx.frontGlow.taperedStreak(x, y, hx, hy, bright ? 15651992 : 13422810, alpha * 0.78f, wid * 2.35f);
        ctx.front.taperedStreak(x, y, hx, hy, 15527668, alpha * 0.98f, wid * 1.15f);
        // The brightest core starts 8% along the blade, so the base stays darker.
        ctx.front.taperedStreak(x + dx * 0.08f, y + dy * 0.08f, hx, hy, 16777215, alpha, wid * 0.55f);
    }

    /**
     * Draws ink pulling into (x, y) between releaseAt and endAt: a shrinking body, seven puffs
     * closing in and 14 sparks spiralling inward.
     */
    public static void drawPureInkSmallGather(DustFxContext ctx,
                                       float x,
                                       float y,
                                       float age,
                                       float releaseAt,
                                       float endAt,
                                       float voice,
                                       int seed) {
        // The envelope runs 0.05 past endAt, so the effect lingers briefly after prog has reached
        // 1.
        float veil = SmoothCanvas.silkyEnv(age, releaseAt, endAt + 0.05f, 0.06f, 0.06f);
        if (veil <= 0.004f) {
            return;
        }
        // The Math.max guard keeps an endAt equal to releaseAt from dividing by zero, and clamp
        // holds prog within 0..1.
        float prog = SmoothCanvas.clamp((age - releaseAt) / Math.max(0.0001f, endAt - releaseAt));
        float open = SmoothCanvas.easeIn(prog);
        // With voice 1 the body shrinks from 14 toward 14 * 0.45 = 6.3 as open approaches 1.
        float body = (1.0f - open * 0.55f) * (14.0f * voice);
        ctx.back.softPuff(x, y + 2.0f, body * 1.25f, body * 0.65f, 658192, Easing2.Interpolation.clampBlend(prog, 0.28f, 0.48f, veil));
        ctx.back.softPuff(x, y + 0.5f, body * 0.85f, body * 0.60f, 4474450, veil * 0.38f);

        for (int i = 0; i < 7; i++) {
            // i * 0.8976 is a seventh of a turn, spacing the seven puffs evenly before the noise
            // offset.
            float ang = prog * 0.60f + LevelEffectCallback.hashNoise(0.50f, i * 0.89759790f, seed, i);
            float r = (9.5f + SmoothCanvas.hash(seed + 1, i) * 8.0f) * voice * (1.0f - open * 0.80f);
            float dx = x + (float) Math.cos(ang) * r;
            float dy = Easing2.Interpolation.blend((float) Math.sin(ang), r, 0.68f, y);
            float size = Easing2.Interpolation.easeBlend(prog, 0.25f, 1.0f,
                    (2.8f + SmoothCanvas.hash(seed + 2, i) * 1.8f) * voice);
            ctx.back.softPuff(dx, dy, size * 1.15f, size * 0.85f, i % 2 == 0 ? 658192 : 4474450, veil * 0.54f);
        }

        for (int i = 0; i < 14; i++) {
            // Each spark starts late by a hashed t0 and rescales the rest of prog to p, as in the
            // ambient gather.
            float t0 = SmoothCanvas.hash(seed + 5, i) * 0.32f;
            float p = (prog - t0) / (1.0f - t0);
            if (p <= 0.0f || p >= 1.0f) {
                continue;
            }
            float fade = SmoothCanvas.silkyLife(p, 1.0f, 0.25f);
            // i * 0.4488 is a fourteenth of a turn, spreading the 14 sparks around the centre.
            float ang = 0.4f * p + (SmoothCanvas.hash(seed + 6, i) * 0.4f + i * 0.44879895f);
            float r = (11.0f + SmoothCanvas.hash(seed + 7, i) * 13.0f) * voice * (1.0f - SmoothCanvas.easeIn(p) * 0.92f);
            float dx = x + (float) Math.cos(ang) * r;
            float dy = Easing2.Interpolation.blend((float) Math.sin(ang), r, 0.72f, y);
            // Index 12 matches both tests, and i % 4 wins, so the second colour falls only on 3, 6
            // and 9.
            int color = i % 4 == 0 ? 15651992 : (i % 3 == 0 ? 16777215 : 15527668);
            float size = Easing2.Interpolation.easeBlend(p, 0.25f, 1.0f,
                    0.32f + SmoothCanvas.hash(seed + 8, i) * 0.34f);
            ctx.front.ellipseFill(dx, dy, size, size, color, fade * 0.90f);
            // Only sparks of the first colour get a glow dot, tested by comparing the chosen
            // colour.
            if (color == 15651992) {
                ctx.frontGlow.ellipseFill(dx, dy, 0.65f, 0.65f, 15651992, fade * 0.48f);
            }
        }
    }

    /**
     * Builds up a large ink charge at (x, y) between releaseAt and endAt, using fixed seeds 751 to
     * 763 instead of a seed argument, and ends with a star flare near endAt.
     */
    public static void drawPureInkScytheCharge(DustFxContext ctx,
                                        float x,
                                        float y,
                                        float age,
                                        float releaseAt,
                                        float endAt) {
        float veil = SmoothCanvas.silkyEnv(age, releaseAt, endAt + 0.08f, 0.10f, 0.08f);
        if (veil <= 0.004f) {
            return;
        }
        float prog = SmoothCanvas.clamp((age - releaseAt) / (endAt - releaseAt));
        float open = SmoothCanvas.easeIn(prog);
        float body = 19.0f * (1.0f - open * 0.48f);

        // The lowest puff grows stronger with prog, from 0.55 to 0.85 of the veil.
        ctx.back.softPuff(x, y + 3.5f, body * 1.45f, body * 0.62f, 658192, veil * (0.55f + prog * 0.30f));
        ctx.back.softPuff(x, y + 1.2f, body * 1.10f, body * 0.85f, 658192, Easing2.Interpolation.clampBlend(prog, 0.28f, 0.48f, veil));
        ctx.back.softPuff(x, y + 0.5f, body * 0.78f, body * 0.62f, 4474450, veil * 0.42f);

        for (int i = 0; i < 10; i++) {
            // i * 0.6283 is a tenth of a turn, spacing the ten puffs around the centre.
            float ang = prog * 0.55f
                    + LevelEffectCallback.hashNoise(0.45f, i * 0.62831855f, 751, i);
            float r0 = LevelEffectCallback.hashNoise(10.5f, 12.5f, 752, i);
            float r = r0 * (1.0f - open * 0.78f);
            float dx = x + (float) Math.cos(ang) * r;
            // easeOut(prog) * 1.8 lifts the puffs upward as the charge builds.
            float dy = Easing2.Interpolation.blend((float) Math.sin(ang), r, 0.60f, y + 1.0f) - SmoothCanvas.easeOut(prog) * 1.8f;
            float sp = LevelEffectCallback.hashNoise(2.6f, 3.5f, 753, i);
            float sz = Easing2.Interpolation.easeBlend(prog, 0.22f, 1.0f, (0.7f + SmoothCanvas.smootherstep(prog / 0.45f) * 0.42f) * sp);
            int type = i % 3;
            // type 0 (i = 0, 3, 6, 9) goes to the front layer at lower alpha and the rest to the
            // back; type 2 also switches to the second colour.
            SmoothCanvas puff = type != 0 ? ctx.back : ctx.front;
            puff.softPuff(dx, dy, sz * 1.25f, sz * 0.90f, type == 2 ? 4474450 : 658192, veil * (puff == ctx.back ? 0.64f : 0.42f));
            // Even indices add a small highlight puff offset up and left on the back layer.
            if ((i & 1) == 0) {
                ctx.back.softPuff(dx - 0.5f, dy - 0.6f, sz * 0.68f, sz * 0.52f, 8816788, veil * 0.24f);
            }
        }

        for (int i = 0; i < 4; i++) {
            float dx = Easing2.Interpolation.powerBlend(i, 1.5f, 3.2f, x);
            float rise = (4.5f + SmoothCanvas.hash(756, i) * 2.5f) * SmoothCanvas.easeOut(prog);
            // Four wisps rise above the centre by an amount that grows with easeOut(prog).
            float dy = y - 2.0f - rise;
            float len = (1.0f - prog * 0.30f) * LevelEffectCallback.hashNoise(1.4f, 2.4f, 757, i);
            ctx.back.softPuff(dx, dy, len * 0.85f, len * 1.45f, 658192, veil * 0.54f);
        }

        for (int i = 0; i < 24; i++) {
            float t0 = SmoothCanvas.hash(760, i) * 0.34f;
            float p = (prog - t0) / (1.0f - t0);
            if (p <= 0.0f || p >= 1.0f) {
                continue;
            }
            float fade = SmoothCanvas.silkyLife(p, 1.0f, 0.25f);
            // i * 0.2618 is a twenty-fourth of a turn, spacing the 24 sparks.
            float ang = p * 0.35f
                    + LevelEffectCallback.hashNoise(0.30f, i * 0.2617994f, 761, i);
            float r0 = LevelEffectCallback.hashNoise(17.0f, 13.5f, 762, i);
            float r = r0 * (1.0f - SmoothCanvas.easeIn(p) * 0.92f);
            float dx = x + (float) Math.cos(ang) * r;
            float dy = Easing2.Interpolation.blend((float) Math.sin(ang), r, 0.68f, y - 0.5f);
            int color = i % 4 == 0 ? 15651992 : (i % 3 == 0 ? 16777215 : 15527668);
            float size = Easing2.Interpolation.easeBlend(p, 0.30f, 1.0f,
                    LevelEffectCallback.hashNoise(0.42f, 0.36f, 763, i));
            ctx.front.ellipseFill(dx, dy, size, size, color, fade * 0.92f);
            if (color == 15651992) {
                ctx.frontGlow.ellipseFill(dx, dy, 0.75f, 0.75f, 15651992, fade * 0.52f);
            }
        }

        // The flare's window opens 0.10 before endAt and closes 0.04 after, so it peaks around the
        // release.
        float flash = SmoothCanvas.silkyEnv(age, endAt - 0.10f, endAt + 0.04f, 0.05f, 0.04f);
        if (flash > 0.005f) {
            // Both flares sit two ctx.dx steps from x and 1.5 above y, the glow one larger and
            // drawn in the glow colour.
            ctx.front.starFlare(x + ctx.dx * 2.0f, y - 1.5f,
                    10.0f * flash, 4.0f * flash,
                    16777215, flash,
                    0.0f, 0.06f + flash * 0.36f);
            ctx.frontGlow.starFlare(x + ctx.dx * 2.0f, y - 1.5f,
                    13.0f * flash, 5.2f * flash,
                    15651992, flash * 0.88f,
                    0.0f, 0.08f + flash * 0.52f);
        }
    }

    /**
     * Draws a star-shaped cut: one long diamond along ang plus six shorter spikes at fixed angle
     * offsets, each layered dark, glow, light and bright.
     */
    public static void drawSculptedStarburstCut(DustFxContext ctx,
                                         float x,
                                         float y,
                                         float ang,
                                         float weight,
                                         float alpha) {
        if (alpha <= 0.005f) {
            return;
        }
        // With weight 1 the main arm is 54 long; wid shrinks with alpha too, so weight 1 and alpha
        // 0.5 give 0.825 and the cut thins as it fades.
        float arm = 54.0f * weight;
        float wid = 1.65f * weight * alpha;

        ctx.back.diamond(x, y, arm * 1.05f, wid * 3.15f, ang, 658192, alpha * 0.38f);
        ctx.front.diamond(x, y, arm * 1.02f, wid * 2.25f, ang, 658192, alpha * 0.80f);

        ctx.frontGlow.diamond(x, y, arm, wid * 3.25f, ang, 15651992, alpha * 0.90f);
        ctx.front.diamond(x, y, arm * 0.98f, wid * 1.56f, ang, 15527668, alpha * 0.98f);
        ctx.front.diamond(x, y, arm, wid * 0.88f, ang, 16777215, alpha);

        // off, edge and rad are indexed together, so all three tables must keep the same length.
        final float[] off = new float[]{0.0f, 0.46f, 1.38f, 2.42f, -0.52f, -1.45f};
        final float[] edge = new float[]{19.0f, 12.2f, 14.8f, 10.6f, 13.2f, 15.8f};
        final float[] rad = new float[]{2.40f, 1.65f, 1.95f, 1.55f, 1.75f, 2.05f};
        for (int i = 0; i < off.length; i++) {
            float a = ang + off[i];
            ctx.frontGlow.diamond(x, y, edge[i] * weight * 1.25f, Easing2.Interpolation.product(rad[i], weight, 1.55f, alpha), a, 15651992, alpha * 0.65f);
            ctx.front.diamond(x, y, edge[i] * weight, rad[i] * weight * alpha, a, 15527668, alpha * 0.94f);
            ctx.front.diamond(x, y, edge[i] * weight * 0.75f, Easing2.Interpolation.product(rad[i], weight, 0.56f, alpha), a, 16777215, alpha);
        }
    }

    /**
     * Flashes the enemy silhouette bright during the hit, then shows a fading two-colour break;
     * drawEnemyMask skips both when the attack missed or there is no mask.
     */
    public static void drawSmoothHitFlash(DustFxContext ctx, float age, float startAt, float releaseAt) {
        // The flash runs from startAt to 0.06 past releaseAt.
        float flash = SmoothCanvas.windowEnv(age, startAt, releaseAt + 0.06f, 0.015f, 0.06f);
        if (flash > 0.004f) {
            drawEnemyMask(ctx, ctx.front, 16777215, flash * 0.88f, 0.0f, 0.0f);
        }
        // The break lasts 0.24 after releaseAt; the back mask is pushed 1.4 steps against ctx.dx
        // and ctx.dy, so the two masks look split apart.
        float break0 = releaseAt + 0.24f;
        float breakFade = SmoothCanvas.windowEnv(age, releaseAt, break0, 0.03f, 0.20f);
        if (breakFade > 0.004f) {
            drawEnemyMask(ctx, ctx.back, 8816788, breakFade * 0.34f, -ctx.dx * 1.4f, -ctx.dy * 1.4f);
            drawEnemyMask(ctx, ctx.front, 13422810, breakFade * 0.32f, 0.0f, 0.0f);
        }
    }

    /**
     * Draws a ground impact under (x, y) for elapsed time t within life: two flat puffs that
     * widen, plus sideways ground streaks during the first half of life.
     */
    public static void drawHeavyImpactGrounding(DustFxContext ctx,
                                         float x,
                                         float y,
                                         float t,
                                         float life,
                                         float voice) {
        if (t <= 0.0f || t >= life) {
            return;
        }
        float prog = t / life;
        float fade = SmoothCanvas.silkyLife(t, life, 0.10f);
        if (fade <= 0.005f) {
            return;
        }

        // The clamp caps the easing input at 1 from prog 0.45 on, so the shockwave stops widening
        // after 45% of life.
        float shock = (6.0f + SmoothCanvas.easeOut(SmoothCanvas.clamp(prog / 0.45f)) * 11.5f) * voice;
        ctx.back.softPuff(x, y + 5.0f, shock * 1.40f, shock * 0.46f, 658192, fade * 0.66f);
        ctx.back.softPuff(x, y + 5.0f, shock * 0.95f, shock * 0.34f, 4474450, fade * 0.50f);

        float burst = life * 0.5f;
        if (t < burst) {
            float bp = SmoothCanvas.easeOut(t / burst);
            float bf = SmoothCanvas.silkyLife(t, burst, 0.14f);
            // side takes only -1 and 1, mirroring the streaks to the left and right.
            for (int side = -1; side <= 1; side += 2) {
                // At the start (bp 0) with voice 1, the left streak runs from x - 3 to x - 10; at
                // full bp it runs from x - 7 to x - 20.5.
                float fromX = x + side * (3.0f + bp * 4.0f) * voice;
                float toX = x + side * (10.0f + bp * 10.5f) * voice;
                ctx.back.taperedStreak(fromX, y + 5.2f, toX, y + 4.2f - bp * 1.5f,
                        658192, bf * 0.68f, 1.35f * voice * bf);
                ctx.back.taperedStreak(fromX, y + 5.0f, toX, y + 4.0f - bp * 1.5f,
                        12235430, bf * 0.72f, 0.55f * voice * bf);
            }
        }
    }

    /**
     * Draws a chain from (fromX, fromY) to (toX, toY) as evenly spaced links that alternate
     * between an oval ring and an edge-on bar; shadow receives one extra ring outline.
     */
    public static void drawHeavyChainSegment(DustFxContext ctx,
                                      SmoothCanvas canvas,
                                      SmoothCanvas shadow,
                                      float fromX,
                                      float fromY,
                                      float toX,
                                      float toY,
                                      float alpha,
                                      float spacing,
                                      int index) {
        if (alpha <= 0.004f) {
            return;
        }
        float dx = toX - fromX;
        float dy = toY - fromY;
        float len = (float) Math.hypot(dx, dy);
        // Segments shorter than 1 draw nothing, which also keeps nx and ny from dividing by a zero
        // length.
        if (len < 1.0f) {
            return;
        }
        float nx = dx / len;
        float ny = dy / len;
        float ang = (float) Math.atan2(dy, dx);
        // Takes the whole number of links that fit, at least one; len 20 with spacing 6 gives 3
        // links centred at u = 1/6, 1/2 and 5/6.
        int links = Math.max(1, (int) (len / spacing));
        for (int i = 0; i < links; i++) {
            float u = (i + 0.5f) / links;
            float lx = fromX + dx * u;
            float ly = fromY + dy * u;
            // Adding index to i lets consecutive segments keep the ring/bar alternation going
            // across their joins.
            if (((i + index) & 1) == 0) {
                canvas.ellipseOutline(lx, ly + 0.30f, 2.35f, 1.38f, 658192, alpha * 0.90f, 1.38f, 12, 0.0f, (float) (Math.PI * 2.0), ang);
                shadow.ellipseOutline(lx, ly, 2.35f, 1.38f, 13422810, alpha * 0.44f, 1.15f, 10, 0.0f, (float) (Math.PI * 2.0), ang);
                canvas.ellipseOutline(lx, ly, 2.35f, 1.38f, 8816788, alpha * 0.94f, 0.90f, 12, 0.0f, (float) (Math.PI * 2.0), ang);
                // This highlight covers only a partial arc of the ring, unlike the full 2π of the
                // three outlines above.
                canvas.ellipseOutline(lx, ly - 0.15f, 2.25f, 1.25f,
                        15527668, alpha * 0.98f, 0.48f, 10, -2.6703537f, -0.31415927f, ang);
            } else {
                // An edge-on link is a bar 1.9 each way along the chain direction, drawn as
                // shadow, body and highlight lines.
                float hx = nx * 1.90f;
                float hy = ny * 1.90f;
                canvas.line(lx - hx, ly - hy + 0.30f, lx + hx, ly + hy + 0.30f, 658192, alpha * 0.90f, 1.55f);
                canvas.line(lx - hx, ly - hy, lx + hx, ly + hy, 4474450, alpha * 0.95f, 1.10f);
                canvas.line(lx - hx, ly - hy - 0.12f, lx + hx, ly + hy - 0.12f,
                        16777215, alpha * 0.98f, 0.45f);
            }
        }
    }

    /**
     * Draws an arching ribbon from (weaveX, weaveY) toward (hx, hy) that unrolls early in the
     * effect, and, when a hero mask is set, two fading silhouettes along its path.
     */
    public static void drawWeaveRibbon(DustFxContext ctx, float age) {
        float fade = SmoothCanvas.silkyEnv(age, 0.0f, 0.36f, 0.03f, 0.24f);
        if (fade <= 0.004f) {
            return;
        }
        float progress = LevelEffectCallback.easeOutRatio(age, 0.15f);
        float dx = ctx.hx - ctx.weaveX;
        float dy = ctx.hy - ctx.weaveY;
        float len = (float) Math.hypot(dx, dy);
        // Paths shorter than 2 draw nothing.
        if (len < 2.0f) {
            return;
        }
        // The arch height is 30% of the path length, capped at 12.2: len 20 gives 6, and len 50
        // gives 12.2.
        float arch = Math.min(12.20f, len * 0.30f);
        final int n = 30;
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            // reveal packs all 30 points into the first progress fraction of the path, so the
            // ribbon grows from its start rather than fading in across the whole path.
            float reveal = t * progress;
            // The lift peaks at reveal 0.5 and bows the ribbon along (upX, upY).
            float lift = (float) Math.sin(reveal * Math.PI) * arch;
            ctx.bufX[i] = ctx.weaveX + dx * reveal + ctx.upX * lift;
            ctx.bufY[i] = ctx.weaveY + dy * reveal + ctx.upY * lift;
            // The separate offset and width buffers let one fill loop feed all four ribbons below,
            // so nothing is overwritten between draws.
            ctx.bufYOff[i] = ctx.bufY[i] + 1.10f;
            float ribbon = (float) Math.sin(t * Math.PI) * 1.95f * fade;
            ctx.bufW[i] = ribbon;
            ctx.bufW2[i] = ribbon * 2.15f;
            ctx.bufW3[i] = ribbon * 0.45f;
            ctx.bufCoreW[i] = ribbon * 1.65f;
        }
        ctx.back.taperedRibbon(ctx.bufX, ctx.bufYOff, ctx.bufW2, n, 658192, fade * 0.84f);
        ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW, n, 15527668, fade * 0.96f);
        ctx.front.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufW3, n, 16777215, fade);
        ctx.frontGlow.taperedRibbon(ctx.bufX, ctx.bufY, ctx.bufCoreW, n, 13422810, fade * 0.54f);

        if (ctx.heroMask != null) {
            // The silhouettes sit at fixed points 26% and 60% along the path, and the second
            // starts 0.03 later.
            final float[] pauseAt = new float[]{0.26f, 0.60f};
            for (int i = 0; i < pauseAt.length; i++) {
                float lag = i * 0.03f;
                float veil = SmoothCanvas.silkyLife(age - lag, 0.28f, 0.16f);
                if (veil <= 0.008f) {
                    continue;
                }
                float reveal = pauseAt[i];
                float lift = (float) Math.sin(reveal * Math.PI) * arch;
                // Subtracting the half width and height centres the mask on the path point.
                float sx = ctx.weaveX + dx * reveal + ctx.upX * lift - ctx.heroHalfW;
                float sy = ctx.weaveY + dy * reveal + ctx.upY * lift - ctx.heroHalfH;
                int color = i == 0 ? 13422810 : 15527668;
                ctx.back.fillSpriteMaskAt(ctx.heroMask, sx, sy, ctx.heroSx, ctx.heroSy, color, veil * 0.42f);
            }
        }
    }

    /**
     * Scatters settling dust at (x, y) for a given age: motes drawn as billows that drift outward
     * and sink, and embers that shoot out, slow down and fall, all aimed around the angle forward
     * with spread sideWide.
     */
    public static void drawSettlingDustField(DustFxContext ctx,
                                      float x,
                                      float y,
                                      float age,
                                      float forward,
                                      float sideWide,
                                      int motes,
                                      int embers,
                                      float size,
                                      int seed) {
        // Returns only for age 0 or below; each particle then checks its own birth and life, so
        // old ages simply skip every particle.
        if (age <= 0.0f) {
            return;
        }
        for (int i = 0; i < motes; i++) {
            float born = SmoothCanvas.hash(seed, i + 41) * 0.055f;
            float t = age - born;
            float life = LevelEffectCallback.hashNoise(0.24f, 0.56f, seed, i + 1);
            if (t <= 0.0f || t >= life) {
                continue;
            }
            float prog = t / life;
            float fade = SmoothCanvas.lifeEnv(t, life, 0.16f);
            if (fade <= 0.004f) {
                continue;
            }
            // sideWide sets the total spread around forward; for example, a spread of 1.0 allows
            // ±0.5 radians.
            float side = (SmoothCanvas.hash(seed, i + 11) - 0.5f) * sideWide + forward;
            float reach = (3.5f + SmoothCanvas.hash(seed, i + 21) * 11.5f) * size;
            // Scaling prog by 1.15 makes the outward push finish at about prog 0.87, after which
            // the mote only sinks and sways.
            float out = SmoothCanvas.easeOut(SmoothCanvas.clamp(prog * 1.15f)) * reach;
            float puffSize = LevelEffectCallback.easeOutLinear(prog, 0.85f, 0.45f, 2.4f + SmoothCanvas.hash(seed, i + 31) * 2.6f);
            float dx = (float) Math.sin(prog * 3.0f + i) * 1.2f + ((float) Math.cos(side) * out + x);
            float dy = Easing2.Interpolation.blend(prog, 2.0f, prog,
                    Easing2.Interpolation.blend((float) Math.sin(side), out, 0.78f, y) - SmoothCanvas.easeOut(prog) * 2.6f);
            // Even motes go to the back layer at 0.58 alpha and odd ones to the front at 0.44.
            SmoothCanvas puff = i % 2 == 0 ? ctx.back : ctx.front;
            puff.dustBillow(dx, dy, puffSize, 4474450, i % 3 == 0 ? 12235430 : 8816788,
                    12235430, i % 4 == 0 ? 15527668 : 13422810, fade * (i % 2 == 0 ? 0.58f : 0.44f), i * 13 + seed);
        }

        for (int i = 0; i < embers; i++) {
            float born = SmoothCanvas.hash(seed, i + 100) * 0.09f;
            float t = age - born;
            float life = 0.48f + SmoothCanvas.hash(seed, i + 140) * 0.30f;
            if (t <= 0.0f || t >= life) {
                continue;
            }
            float prog = t / life;
            float fade = SmoothCanvas.lifeEnv(t, life, 0.14f);
            if (fade <= 0.004f) {
                continue;
            }
            float side = Easing2.Interpolation.blend(sideWide, 1.25f, SmoothCanvas.hash(seed, i + 180) - 0.5f, forward);
            float initial = (14.0f + SmoothCanvas.hash(seed, i + 220) * 38.0f) * size;
            // Travel is the integral of a speed that decays as exp(-4.8t), approaching initial /
            // 4.8; initial 24 gives a limit of 5, and at t 0.2 about 3.09.
            float out = (1.0f - (float) Math.exp(-t * 4.8f)) * initial / 4.8f;
            float fall = Easing2.Interpolation.blend(prog, prog, SmoothCanvas.hash(seed, i + 260) * 4.0f + 4.5f,
                    -3.8f * SmoothCanvas.easeOut(prog));
            float sway = (float) Math.sin(t * 6.5f + i * 1.3f) * 1.15f * prog;
            float lift = (float) Math.cos(t * 5.2f + i * 0.9f) * 0.75f * prog;
            float dx = BufferUtils2.scaledSum((float) Math.cos(side), out, x, sway);
            float dy = y + (float) Math.sin(side) * out * 0.85f + fall + lift;
            // The first test, i % 9, wins, so embers 0, 9, 18, 27 and 36 take the first colour
            // even where a later rule also matches.
            int color = i % 9 == 0 ? 15651992 : (i % 4 == 0 ? 16777215 : (i % 3 == 0 ? 12235430 : (i % 2 == 0 ? 13422810 : 8816788)));
            // Only every sixth ember trails a streak, and its smoothstep argument turns
            // non-positive at prog 0.35.
            float tailLen = i % 6 == 0 ? SmoothCanvas.smoothstep((0.35f - prog) / 0.15f) : 0.0f;
            if (tailLen > 0.01f) {
                // The tail starts where the ember was 0.022 earlier on the same decaying path,
                // floored at time 0.
                float tailOut = (1.0f - (float) Math.exp(-Math.max(0.0f, t - 0.022f) * 4.8f)) * initial / 4.8f;
                float tx = x + (float) Math.cos(side) * tailOut;
                float ty = Easing2.Interpolation.blend((float) Math.sin(side), tailOut, 0.85f, y);
                ctx.front.taperedStreak(tx, ty, dx, dy, color, fade * tailLen * 0.85f, Easing2.Interpolation.powerBlend(1.0f, prog, 0.34f, 0.10f));
            }
            float head = Easing2.Interpolation.easeBlend(prog, 0.35f, 1.0f,
                    (0.65f + 0.35f * SmoothCanvas.smoothstep(prog / 0.15f)) * (0.22f + SmoothCanvas.hash(seed, i + 300) * 0.42f));
            SmoothCanvas head2 = i % 5 == 0 ? ctx.back : ctx.front;
            // While a tail shows, the head dims by up to 65% so the streak carries the brightness.
            head2.ellipseFill(dx, dy, head, head, color, fade * (1.0f - tailLen * 0.65f) * (color == 16777215 || color == 15651992 ? 0.88f : 0.78f));
            if (color == 15651992) {
                ctx.frontGlow.ellipseFill(dx, dy, 0.55f, 0.55f, 15651992, fade * 0.44f);
            }
        }
    }

    /**
     * Scatters count petals from (x, y) that fly toward forward, slow down, drift by reach along
     * that direction, sink by settleY and sway, drawing each one through drawSoftDustPetal.
     */
    public static void drawDriftingPetalScatter(DustFxContext ctx,
                                         float x,
                                         float y,
                                         float forward,
                                         float sideWide,
                                         float age,
                                         float mainLife,
                                         int count,
                                         float size,
                                         float reach,
                                         float settleY,
                                         int seed) {
        // The whole scatter is limited to the open interval (0, mainLife); each petal also gets
        // its own hashed start and a life of mainLife times 0.64 plus 0.36 of its hash.
        if (age <= 0.0f || age >= mainLife) {
            return;
        }
        float dirX = (float) Math.cos(forward);
        float dirY = (float) Math.sin(forward);
        for (int i = 0; i < count; i++) {
            float start = SmoothCanvas.hash(seed + 1, i) * 0.09f;
            float life = mainLife * (0.64f + SmoothCanvas.hash(seed + 2, i) * 0.36f);
            float t = age - start;
            if (t <= 0.0f || t >= life) {
                continue;
            }

            float prog = t / life;
            float fade = SmoothCanvas.silkyLife(t, life, 0.14f);
            if (fade <= 0.005f) {
                continue;
            }

            float side = forward + (SmoothCanvas.hash(seed + 3, i) - 0.5f) * sideWide;
            float dropHeavy = Easing2.Interpolation.clampBlend((float) Math.pow(SmoothCanvas.hash(seed + 4, i), 0.78), 104.0f, 32.0f, size);
            // Travel decays the same way as the embers, at rate 2.9, approaching dropHeavy / 2.9.
            float travelLead = (1.0f - (float) Math.exp(-t * 2.9f)) * dropHeavy / 2.9f;
            float swayRate = 1.9f + SmoothCanvas.hash(seed + 5, i) * 2.2f;
            // The eased prog drives both the drift along forward by reach and the sink by settleY,
            // so both settle as the petal ages.
            float wind = SmoothCanvas.easeOut(prog);
            float baseX = Easing2.Interpolation.blend(dirX, reach, wind, (float) Math.cos(side) * travelLead + x);
            float dx = Easing2.Interpolation.blend((float) Math.sin(1.6f * i + t * swayRate), 2.6f, prog, baseX);
            float fallY = settleY * wind + Easing2.Interpolation.blend(dirY, reach, wind,
                    Easing2.Interpolation.blend((float) Math.sin(side), travelLead, 0.72f, y));
            float lift = Easing2.Interpolation.blend((float) Math.cos(Easing2.Interpolation.blend(swayRate, 0.85f, t, i)), 1.8f, prog, fallY);
            float dy = Easing2.Interpolation.blend(prog, 2.2f, prog, lift);
            // Every fourth petal is an accent: it gets a larger size range and higher alpha.
            boolean accent = i % 4 == 0;
            float petal = accent ? (1.8f + SmoothCanvas.hash(seed + 6, i) * 0.9f) : (0.95f + SmoothCanvas.hash(seed + 6, i) * 0.8f);
            float pulse = (0.72f + SmoothCanvas.smootherstep(prog / 0.18f) * 0.32f) * (1.0f - prog * 0.28f) * petal;
            // Parity sets the turn direction, so neighbouring petals rotate opposite ways.
            float turn = (1.4f + SmoothCanvas.hash(seed + 7, i) * 2.6f) * t *
                    (i % 2 == 0 ? 1.0f : -1.0f);
            float roll = turn + side;
            float spin = i * 1.2f + (2.8f + SmoothCanvas.hash(seed + 8, i) * 3.4f) * t;
            int color;
            int core;
            // i % 6 is tested before i % 3, so petals 3, 9 and 15 take the second pairing and
            // petals 0, 6 and 12 the first.
            if (i % 6 == 0) {
                color = 16777215;
                core = 15651992;
            } else if (i % 3 == 0) {
                color = 16777215;
                core = 15527668;
            } else if (i % 2 == 0) {
                color = 15527668;
                core = 13422810;
            } else {
                color = 15527668;
                core = 12235430;
            }
            // Every fifth petal goes to the back layer; the rest go to the front.
            SmoothCanvas puff = i % 5 == 0 ? ctx.back : ctx.front;
            // roll becomes the petal's diamond angle and spin its facing, so spin drives the
            // squash of drawSoftDustPetal's height through |cos|.
            drawSoftDustPetal(ctx, puff, dx, dy, pulse, roll, spin, color, core, fade * (accent ? 0.96f : 0.84f));
        }
    }

}
