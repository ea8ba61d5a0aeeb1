/*
 * Turns elapsed time into a drawing of the vine lash, with fixed timestamps marking the phases:
 * crack, hole opening, burst, retract, wobble hold, shrink and hole close. holeOpen, vinePose and
 * hookAmount are pure curves of time. render samples them and issues draw calls to a ground and a
 * front VineRasterizer in local pixel space. The only state is the first target point and side,
 * latched on the first render.
 */
package com.obletra.shatteredpixeldungeon.effects;

import Easing2.Interpolation;

public class VineLashScript {

    private static final float CRACK_TIME  = 0.18f;
    private static final float HOLE_T1 = 0.23f;
    private static final float BURST_T = 0.35f;
    private static final float RETRACT_T  = 0.49f;
    private static final float WOBBLE_HOLD_T = 0.73f;
    private static final float SHINK_T= 1.03f;
    private static final float HOLE_CLOSE_T = 1.38f;

    public final float rootX, rootY;

    /**
     * NaN marks "not yet rendered"; the first render call latches the start point and sgn.
     */
    private float startX = Float.NaN;
    private float startY;
    private int sgn = 1;

    public VineLashScript(float rootX, float rootY) {
        this.rootX = rootX;
        this.rootY = rootY;
    }

    public static float holeOpen(float t) {
        if (t < CRACK_TIME) return 0f;
        if (t < HOLE_T1) return 0.6f;
        if (t < WOBBLE_HOLD_T) return 1f;
        // Shrinks linearly from 1 to 0.2 across the shrink window; at t = 0.88 it is 1 -
        // 0.15*0.8/0.3 = 0.6.
        if (t < SHINK_T) return 1f - (t - WOBBLE_HOLD_T) * 0.8f / (SHINK_T - WOBBLE_HOLD_T);
        return 0.2f;
    }

    public static float[] vinePose(float t) {
        if (t < HOLE_T1) return new float[]{0f, 1.6f};
        if (t < BURST_T) {
            // In the burst window pose[0] jumps from 0 to 0.35 and then eases to 1 while pose[1]
            // falls from 1.6 to 1.0; at t = 0.29, k = 0.5 gives 0.8375 and 1.3.
            float k = (t - HOLE_T1) / (BURST_T - HOLE_T1);
            return new float[]{0.35f + 0.65f * easeOut(k), 1.6f - 0.6f * k};
        }
        if (t < RETRACT_T) return new float[]{1f, lerp(1f, 0.6f, (t - BURST_T) / (RETRACT_T - BURST_T))};
        if (t < 0.64f) return new float[]{1f, 0.15f};
        if (t < WOBBLE_HOLD_T) return new float[]{1f, 0.25f};
        if (t < SHINK_T) return new float[]{1f - (t - WOBBLE_HOLD_T) / (SHINK_T - WOBBLE_HOLD_T), 0.4f};
        return new float[]{0f, 0.4f};
    }

    public static float hookAmount(float t) {
        if (t < BURST_T) return 0f;
        if (t < WOBBLE_HOLD_T) return Math.min(1f, (t - BURST_T) / 0.05f);
        // Falls twice as fast as the shrink window, so it reaches zero at 0.88; at t = 0.805 it is
        // 0.5.
        return Math.max(0f, 1f - (t - WOBBLE_HOLD_T) * 2f / (SHINK_T - WOBBLE_HOLD_T));
    }

    public boolean finished(float t) { return t >= HOLE_CLOSE_T; }

    public void render(float t, float tx, float ty,
                       VineRasterizer ground, VineRasterizer front) {

        if (Float.isNaN(startX)) {
            startX = tx; startY = ty;
            // sgn is 1 when the root is at or to the right of the first target point, else -1; it
            // stays fixed for the whole lash.
            sgn = (rootX >= tx) ? 1 : -1;
        }

        float lipY = rootY + 4f;

        if (t < CRACK_TIME) {
            // Three crack stages of 0.06 s each, clamped to 2; the early return below keeps every
            // other layer hidden until the crack ends.
            int stage = Math.min(2, (int)(t / (CRACK_TIME / 3f)));
            ground.drawCracks(rootX, rootY, 0f, stage + 1, 1f);
            ground.drawBulge(rootX, rootY, stage + 1, (stage % 2 != 0) ? 1 : -1);
            return;
        }

        float open = holeOpen(t);
        // Fades from 1 to 0 between shrink and hole close; at t = 1.205 it is 0.5.
        float infA = (t < SHINK_T) ? 1f : Math.max(0f, 1f - (t - SHINK_T) / (HOLE_CLOSE_T - SHINK_T));

        ground.drawCracks(rootX, rootY, open, 0, infA);
        ground.drawHole(rootX, rootY, open, infA);

        if (t >= RETRACT_T && t < SHINK_T) {
            float a = (t < WOBBLE_HOLD_T) ? 1f : 1f - (t - WOBBLE_HOLD_T) / (SHINK_T - WOBBLE_HOLD_T);
            // The trail runs from the latched first target point to the current one and fades out
            // during the shrink.
            ground.drawDustTrail(startX, startY, tx, ty, a);
        }

        float[] pose = vinePose(t);
        if (pose[0] > 0f) {
            if (t < BURST_T) {
                // faded trailing copy of the vine a moment behind
                float pt = t - 0.04f;
                // The ghost copy lags 0.04 s at 35% opacity and is drawn only once its own time
                // has reached the hole phase.
                if (pt >= HOLE_T1) {
                    float[] p = vinePose(pt);
                    float[] pop = VineRasterizer.controlPoints(
                            rootX, lipY, rootX, rootY, tx, ty, p[1]);
                    front.drawVine(pop, p[0], 0.35f);
                }
            }

            float[] c = VineRasterizer.controlPoints(
                    rootX, lipY, rootX, rootY, tx, ty, pose[1]);
            front.drawVine(c, pose[0], 1f);

            float hook = hookAmount(t);
            if (hook > 0f) front.drawWrap(tx, ty, hook, sgn, 1f);
        }

        if (t < SHINK_T) front.drawFrontLip(rootX, rootY, open);

        if (t >= BURST_T) {
            front.drawImpact(tx, ty, Interpolation.bump(t, BURST_T, 2.2f, 0.1f));
        }

        front.drawClods(rootX, rootY, Interpolation.settle(t, CRACK_TIME, 0.38f, 0.1f));
    }

    private static float lerp(float a, float b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        return a + (b - a) * t;
    }

    private static float easeOut(float t) {
        t = Math.max(0f, Math.min(1f, t));
        float o = 1f - t;
        return 1f - o * o;
    }
}
