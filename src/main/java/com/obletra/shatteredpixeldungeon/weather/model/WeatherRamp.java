package com.obletra.shatteredpixeldungeon.weather.model;

/**
 * Eases a 0-1 value toward a target over frame time. begin starts a fresh ramp, setTarget
 * retargets from the current value, and update advances the ramp and returns the value.
 */
public final class WeatherRamp {

	private float value = 0f;
	private float from = 0f;
	private float to = 0f;
	private float dur = 0f;
	private float t = 0f;
	private boolean easeOut = false;

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}

	public void begin(float target, boolean warm) {
		to = clamp(target);
		if (warm) {
			// A warm start begins at 40% of the target over 1.5 seconds. A cold start rises from
			// zero over 4.5.
			from = to * 0.4f;
			value = from;
			dur = 1.5f;
		} else {
			from = 0f;
			value = 0f;
			dur = 4.5f;
		}
		t = 0f;
		easeOut = false;
	}

	public void setTarget(float target) {
		float goal = clamp(target);
		if (Math.abs(goal - to) < 0.004f) return;
		boolean active = t < dur;
		from = value;
		to = goal;
		t = 0f;
		float rate = goal > from ? 4.5f : 4.0f;
		// Duration scales with distance: 0.2 to 0.8 rising gives min(4.5, 0.6*4.5) = 2.7, floored
		// at 1.
		dur = Math.max(1f, Math.min(rate, Math.abs(goal - from) * rate));
		// Retargeting mid-ramp eases out, so the motion does not restart from rest.
		easeOut = active;
	}

	public float update(float elapsed) {
		// Clamps each step to 0-0.1, so a long frame cannot jump the ramp.
		float dt = Math.max(0f, Math.min(elapsed, 0.1f));
		if (t < dur) {
			t += dt;
			float u = Math.min(1f, t / dur);
			// ease-out while retargeting mid-ramp, smoothstep otherwise
			float e = easeOut ? 1f - (1f - u) * (1f - u) : u * u * (3f - 2f * u);
			value = from + (to - from) * e;
		} else {
			value = to;
		}
		return value;
	}

	public float value() {
		return value;
	}
}
