package com.obletra.shatteredpixeldungeon.effects;

/**
 * The timing of the thread spool's ultimate, in seconds from its start (it ends at END): three
 * tugs on the threads, the charge from 1.00, the snap at SNAP when the bone spears strike, the sink
 * from SINK. Each curve here is a pure function of the time, so the effect can be drawn from any
 * moment.
 */
public final class ThreadSpoolUltTimeline {

	// the three tugs of the threads
	public static final float[] TUGS = { 0.40f, 0.62f, 0.84f };

	public static final float CHARGE	= 1.00f;
	public static final float SNAP		= 1.40f;
	public static final float SINK		= 2.20f;
	public static final float END		= 2.80f;

	public static float clamp01( float v ) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	// a kick that starts at 1 and dies away quickly after time t0
	private static float kick( float t, float t0, float decay ) {
		if (t < t0) return 0;
		return (float)Math.exp( -(t - t0) * decay );
	}

	// how far (pixels) the hero leans back, away from its targets: a little at each tug, more at
	// the snap
	public static float heroRecoil( float t ) {
		float r = 0;
		for (float tug : TUGS) {
			r += 1.5f * kick( t, tug, 14f );
		}
		r += 3f * kick( t, SNAP, 8f );
		return r;
	}

	// how high (pixels) the targets are lifted: they rise while the threads charge, drop at the
	// snap and sink a little into the ground at the end
	public static int targetLift( float t ) {
		float lift;
		if (t < CHARGE) {
			lift = 0;
		} else if (t < SNAP) {
			lift = 6f * clamp01( (t - CHARGE) / (SNAP - CHARGE) );
		} else if (t < SINK) {
			lift = 0;
		} else {
			lift = -2f * clamp01( (t - SINK) / (END - SINK) );
		}
		return Math.round( lift );
	}

	// the targets flash white for a moment at each tug and at the snap
	public static boolean targetWhiteFlash( float t ) {
		for (float tug : TUGS) {
			if (t >= tug && t < tug + 0.04f) return true;
		}
		return t >= SNAP && t < SNAP + 0.08f;
	}

	// the darkening around the scene: in over the first 0.3 s, deepest at the snap, out at the end
	public static float vignette( float t ) {
		float in = clamp01( t / 0.3f ) * 0.5f + clamp01( (t - CHARGE) / (SNAP - CHARGE) ) * 0.3f;
		float out = 1f - clamp01( (t - 2.30f) / (END - 2.30f) );
		return in * out;
	}

	// the red flash of the whole view at the snap
	public static float flashAlpha( float t ) {
		return 0.6f * kick( t, SNAP, 14f );
	}

	// how many of a target's hits have landed by now: they are spread evenly from the first tug
	// to the snap, so all of them have landed at the snap
	public static int hitsDue( float t, int totalHits ) {
		if (totalHits <= 0 || t < TUGS[0]) return 0;
		float p = clamp01( (t - TUGS[0]) / (SNAP - TUGS[0]) );
		return Math.min( totalHits, (int)Math.ceil( p * totalHits ) );
	}
}
