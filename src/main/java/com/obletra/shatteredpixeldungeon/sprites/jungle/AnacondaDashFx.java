package com.obletra.shatteredpixeldungeon.sprites.jungle;

/** Motion math for the anaconda's dash and recoil. */
public final class AnacondaDashFx {

	/** Steps covered by the head {@code t} seconds into a dash of {@code steps}: it waits {@code perHex},
	 *  then accelerates, cruises at peak speed and decelerates onto the final step (0..steps). */
	public static double headProgress(int steps, double t, float perHex, float rate) {
		if (steps <= 0) return 0;
		double u = t - perHex;                            // time since the burst started
		if (u <= 0) return 0;
		// At or past the burst duration the exact step count is returned.
		double T = burst(steps, rate); if (u >= T) return steps;
		double s   = 1.0f / rate;
		// Example with rate 1 and steps 4: a 0.5, d 1, tA 2, vmx 1, tC 2, giving a total of 6,
		// which equals burst().
		double a   = s * s / 2;                           // acceleration
		double d   = accelDist(steps);                    // steps covered while ramping
		double tA  = Math.sqrt(2 * d / a);                // accel duration
		double vmx = a * tA;                              // peak speed
		double tC  = (steps - 2 * d) / vmx;               // constant-speed cruise
		if (u < tA)            return a * 0.5 * u * u;    // accelerating ramp
		if (u < tA + tC)       return (u - tA) * vmx + d; // coasting at peak speed
		double r = T - u; return steps - a * 0.5 * r * r; // decelerate to the final hex (mirror ramp)
	}

	/** Total move duration. */
	public static float duration(int steps, float perHex, float rate) {
		return steps <= 0 ? 0f : perHex + burst(steps, rate);
	}

	/** Duration of the burst alone, without the leading {@code perHex} wait. */
	public static float burst(int steps, float rate) {
		if (steps <= 0) return 0f;
		double perHex = 1.0f / rate;
		double a      = perHex * perHex / 2;
		// A single step has d 0.5 and no cruise, so the burst is just the two ramps, 2*tA.
		if (steps < 2) return (float) (Math.sqrt(steps / a) * 2.0);
		// With d 1 this works out to 4/s for both ramps plus (steps-2)/s of cruise.
		return (float) ((steps + 2) / perHex);
	}

	/** Recoil pull-back: eases up to {@code recoilPeak} over the first {@code elapsed} seconds, then
	 *  eases back to 0 over the next 0.04 seconds. */
	public static double pullBack(double whichArm, float elapsed, float recoilPeak) {
		// A non-positive peak or time yields no pull-back.
		if (recoilPeak <= 0 || whichArm <= 0) return 0;
		if (whichArm < elapsed) return recoilPeak * smooth(whichArm / elapsed);
		double back = (whichArm - elapsed) / 0.04f;
		return back >= 1 ? 0 : (1 - smooth(back)) * recoilPeak;
	}

	/** Steps covered while accelerating (and again while decelerating). */
	public static double accelDist(int steps) { return Math.min(1.0, steps / 2.0); }

	/** Places {@code count} followers along the path: follower k sits at path position
	 *  {@code tail - k + behind}.  Writes into {@code outX}/{@code outY}. */
	public static void follow(float[] srcX, float[] srcY, int len,
							  int tail, int count, double behind, float[] outX, float[] outY, float[] scratch) {
		for (int k = 0; k < count; k++) {
			// Follower 0 sits at tail + behind, and each later follower one path point further
			// back.
			pointAt(srcX, srcY, len, tail - k + behind, scratch);
			outX[k] = scratch[0];
			outY[k] = scratch[1];
		}
	}

	/** Linearly interpolated point at fractional index {@code t} along the path, clamped to its ends. */
	public static void pointAt(float[] xs, float[] ys, int len, double t, float[] out) {
		// len must be at least 1.
		if (t <= 0)              { out[0] = xs[0];       out[1] = ys[0];       return; }
		if (t >= len - 1)         { out[0] = xs[len - 1]; out[1] = ys[len - 1]; return; }
		int    i = (int) Math.floor(t);
		double f = t - i;
		out[0] = (float) (xs[i] + (xs[i + 1] - xs[i]) * f);
		out[1] = (float) (ys[i] + (ys[i + 1] - ys[i]) * f);
	}

	private static double smooth(double t) {
		if (t <= 0) return 0; if (t >= 1) return 1;
		// Smoothstep: zero slope at both ends, e.g. 0.5 gives 0.5.
		return t * t * (3 - 2 * t);
	}
}
