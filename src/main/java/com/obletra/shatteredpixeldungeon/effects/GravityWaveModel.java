/*
 * Time curves for the gravity-wave animation, with impact at 0.7 s and the end at 2.0 s. evaluate
 * fills the five-slot array GravityWaveEffect reads each frame, using raised-cosine ramps before
 * impact and exponential decays after. evalCharacterKinematics pushes a character along the line
 * from the ripple centre through evalHermite segments. getFrameIndex maps time onto the 60-entry
 * table as a fractional index.
 */
package com.obletra.shatteredpixeldungeon.effects;

public final class GravityWaveModel {

    private static final double IMPACT_TIME = 0.7;
    private static final double END_TIME    = 2.0;

    public static final double[] FRAME_TIMESTAMPS = {
            0.0,  0.040, 0.070, 0.100, 0.140, 0.170, 0.200, 0.240, 0.270, 0.300,
            0.340, 0.370, 0.400, 0.440, 0.470, 0.500, 0.540, 0.570, 0.600, 0.640,
            0.670, 0.700, 0.740, 0.770, 0.800, 0.840, 0.870, 0.900, 0.940, 0.970,
            1.000, 1.040, 1.070, 1.100, 1.140, 1.170, 1.200, 1.240, 1.270, 1.300,
            1.340, 1.370, 1.400, 1.440, 1.470, 1.500, 1.540, 1.570, 1.600, 1.640,
            1.670, 1.700, 1.740, 1.770, 1.800, 1.840, 1.870, 1.900, 1.940, 1.970
    };

    /**
     * Interpolates linearly between the bracketing timestamps and clamps to 0 and 59; e.g. 0.055
     * lies between 0.040 and 0.070, giving 1 + 0.015/0.030 = 1.5.
     */
    public static double getFrameIndex(double time) {
        if (time <= FRAME_TIMESTAMPS[0]) return 0.0;
        if (time >= FRAME_TIMESTAMPS[59]) return 59.0;

        for (int i = 0; i < 59; i++) {
            if (time >= FRAME_TIMESTAMPS[i] && time <= FRAME_TIMESTAMPS[i + 1]) {
                return i + (time - FRAME_TIMESTAMPS[i]) / (FRAME_TIMESTAMPS[i + 1] - FRAME_TIMESTAMPS[i]);
            }
        }
        return 59.0;
    }

    // out: charge, center well depth, ripple radius, remnant, hero flash
    public static void evaluate(double time, double[] out) {
        if (time < 0.0) {
            out[0] = 0.0;
            out[1] = 0.0;
            out[2] = 8.0;
            out[3] = 0.0;
            out[4] = 0.0;
            return;
        }
        if (time > END_TIME) {
            out[0] = 0.0;
            out[1] = 0.0;
            // Holds the radius reached at the end: 8 + 1.3 * 88 = 122.4.
            out[2] = 122.4;
            out[3] = 0.0;
            out[4] = 0.0;
            return;
        }

        double charge = 0.0;
        if (time <= IMPACT_TIME) {
            // Reaches 1 exactly at impact, then drops to 0 for every later time.
            charge = 0.5 * (1.0 - Math.cos(Math.PI * time / IMPACT_TIME));
        }
        double centerWellDepth = evalCenterWellDepth(time);

        double rippleRadius = 8.0;
        if (time > IMPACT_TIME) {
            double expand = time - IMPACT_TIME;
            rippleRadius += expand * 88.0;
        }

        double remnant = 0.0;
        if (time >= IMPACT_TIME) {
            // Decays to about 0.004 by 2.0 s.
            remnant = Math.exp(-4.2 * (time - IMPACT_TIME));
        }

        double heroFlash = evalHeroFlash(time);

        out[0] = charge;
        out[1] = centerWellDepth;
        out[2] = rippleRadius;
        out[3] = remnant;
        out[4] = heroFlash;
    }

    public static double evalCenterWellDepth(double t) {
        if (t <= 0.0) return 0.0;
        if (t <= IMPACT_TIME) {
            // Reaches 0.35 at impact, where the decay branch also starts, so the curve is
            // continuous.
            return 0.175 * (1.0 - Math.cos(Math.PI * t / IMPACT_TIME));
        }
        double post = t - IMPACT_TIME;
        double settle = Math.exp(-22.0 * post);
        return 0.35 * settle;
    }

    public static double evalHeroFlash(double t) {
        if (t <= 0.0) return 0.0;
        if (t <= IMPACT_TIME) return 0.5 * (1.0 - Math.cos(Math.PI * t / IMPACT_TIME));
        // Falls linearly from 1 to 0.5, meeting the exponential tail at 0.78 s.
        if (t <= 0.78) return 1.0 - ((t - IMPACT_TIME) / 0.08) * 0.5;
        if (t <= END_TIME) return 0.5 * Math.exp(-6.0 * (t - 0.78));
        return 0.0;
    }

    // out: displacement x, displacement y, hit flash
    public static void evalCharacterKinematics(double t, double chestX, double chestY,
                                               double rippleX, double rippleY,
                                               double markerArrivalTime, double[] out) {
        double dx = chestX - rippleX, dy = chestY - rippleY;
        double dist = Math.hypot(dx, dy);
        // Coinciding points give a zero direction, and so zero displacement.
        double dirX = dist > 1e-5 ? dx / dist : 0.0;
        double dirY = dist > 1e-5 ? dy / dist : 0.0;

        double arrivalTime = markerArrivalTime;
        if (arrivalTime <= 0.0) {
            // Estimates when the ripple, growing 88 units per second from radius 8, reaches the
            // chest; e.g. dist 52 gives 0.7 + 44/88 = 1.2 s.
            double estimatedTravelDistance = Math.max(0.0, dist - 8.0);
            arrivalTime = IMPACT_TIME + estimatedTravelDistance / 88.0;
        }

        double displacement, hitFlash = 0.0;

        if (t < IMPACT_TIME) {
            // Negative means a pull toward the centre: it eases to -3 by impact and holds until
            // arrival.
            displacement = evalHermite(t, 0.0, IMPACT_TIME, 0.0, -3.0, 0.0, 0.0);
        } else if (t < arrivalTime) {
            displacement = -3.0;
        } else {
            double afterImpact = t - arrivalTime;
            if (afterImpact < 0.09) {
                // Shoved outward to 6.8 within 0.09 s, then eased to 4.8 by 0.54 s after arrival.
                displacement = evalHermite(afterImpact, 0.0, 0.09, -3.0, 6.8, 0.0, 0.0);
            } else if (afterImpact < 0.54) {
                displacement = evalHermite(afterImpact, 0.09, 0.54, 6.8, 4.8, 0.0, 0.0);
            } else {
                // The start equals arrivalTime + 0.54; if that falls at or past 2.0, the interval
                // is empty and 4.8 is held.
                displacement = evalHermite(t, 0.45 + (arrivalTime + 0.09), END_TIME, 4.8, 0.0, 0.0, 0.0);
            }
            hitFlash = Math.exp(-6.0 * afterImpact);
        }

        out[0] = dirX * displacement;
        out[1] = dirY * displacement;
        out[2] = hitFlash;
    }

    /**
     * Cubic Hermite between (t0, v0) and (t1, v1), with slopes scaled by the interval and t
     * clamped into it. With zero slopes it is a smoothstep, so halfway gives the midpoint.
     */
    public static double evalHermite(double t, double t0, double t1, double v0, double v1, double d0, double d1) {
        double dt = t1 - t0;
        if (dt <= 1e-9) return v0;
        double s = (t - t0) / dt;
        if (s < 0.0) s = 0.0;
        if (s > 1.0) s = 1.0;
        double s2 = s * s, s3 = s2 * s;
        double h1 = 2 * s3 - 3 * s2 + 1;
        double h2 = s3 - 2 * s2 + s;
        double h3 = -2 * s3 + 3 * s2;
        double h4 = s3 - s2;
        return h1 * v0 + h2 * d0 * dt + h3 * v1 + h4 * d1 * dt;
    }
}
