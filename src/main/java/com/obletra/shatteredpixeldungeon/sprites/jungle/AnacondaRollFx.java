/*
 * Timing curves for a staggered dash. Segment n starts n × 0.022 s late and moves for 0.21 s along
 * an eased curve that overshoots and then settles. Impact times and hit progress are derived from
 * that curve.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

/** Hit timing model for anaconda dash animations. */
public final class AnacondaRollFx {
    private static final float SPREAD = 0.022f;
    private static final float SEG_T  = 0.21f;
    private static final float HOLD   = 0.36f;

    public static float total() {
        return 0.408f;
    }

    public static float fxEnd() {
        return total() + HOLD;
    }

    public static float animEnd(float impactAt) {
        return Math.max(total(), impactAt + 0.16f);
    }

    /**
     * The time at which this segment's eased progress first reaches 0.3: uAt(0.3) ≈ 0.078, so
     * about 0.016 s plus 0.022 s per segment index.
     */
    public static float impactTime(int seg) {
        return (float) (uAt(0.3) * SEG_T + seg * SPREAD);
    }

    public static double ease(double u) {
        if (u <= 0) return 0;
        if (u >= 1) return 1;
        double p = u - 1;
        // Goes from 0 at u = 0 to 1 at u = 1, but peaks near 1.057 at u ≈ 0.63 before settling
        // back.
        return p * 1.25 * p + (2.25 * p * p * p + 1);
    }

    public static double easeSlope(double u) {
        if (u <= 0 || u >= 1) return 0;
        double p = u - 1;
        return 2.5 * p + 6.75 * p * p;
    }

    /** Bisection inverse of ease() over its rising part. */
    public static double uAt(double p) {
        double lo = 0.0;
        // hi is where easeSlope is zero (p = -2.5/6.75), so ease rises monotonically on [0, hi]
        // and 40 halvings of the range converge.
        double hi = 0.6296296296296297;
        for (int i = 0; i < 40; i++) {
            double m = (lo + hi) / 2.0;
            if (ease(m) < p) {
                lo = m;
            } else {
                hi = m;
            }
        }
        return (lo + hi) / 2.0;
    }

    public static double localU(int segment, double t) {
        double u = (t - segment * SPREAD) / SEG_T;
        if (u <= 0) return 0;
        if (u >= 1) return 1;
        return u;
    }

    /** Eased progress of a hit that starts at the given time. */
    public static double hitProgress(float start, double t) {
        double u = (t - start) / 0.16f;
        if (u <= 0) return 0;
        if (u >= 1) return 1;
        return 1 - (1 - u) * (1 - u) * (1 - u);
    }

    public static double speed(int segment, double t) {
        double u = (t - segment * SPREAD) / SEG_T;
        if (u <= 0 || u >= 1) return 0;
        // The slope at launch, about 4.25, is the largest on the curve, so speed reads 1 at launch
        // and is clamped to 0 once the curve turns back.
        double peak = easeSlope(1e-9);
        return Math.max(0, easeSlope(u) / peak);
    }

    public static float pos(float from, float to, int segment, double t) {
        double u = localU(segment, t);
        if (u >= 1) return to;
        // Rounded to whole pixels, and exactly to once the segment's time is up.
        return (float)Math.rint(from + (to - from) * ease(u));
    }
}
