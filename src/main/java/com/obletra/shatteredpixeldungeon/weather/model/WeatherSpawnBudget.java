package com.obletra.shatteredpixeldungeon.weather.model;

/**
 * Rate-limits particle spawns: spawn credit builds up at perSecond, is capped at perFrame, and
 * whole units are spent against the free slots.
 */
public final class WeatherSpawnBudget {

	private final float perSecond;
	private final int perFrame;
	private float acc = 0f;

	public WeatherSpawnBudget(float perSecond, int perFrame) {
		this.perSecond = perSecond;
		this.perFrame = perFrame;
	}

	public static float envelope(float zoom) {
		// Zoom scaled so 0.15 and above gives 1, e.g. 0.075 gives 0.5.
		return Math.max(0f, Math.min(1f, zoom / 0.15f));
	}

	public int take(float elapsed, int active, int max) {
		if (active >= max) {
			// When full, leftover credit is dropped, so there is no burst once slots free up.
			acc = 0f;
			return 0;
		}
		float dt = Math.max(0f, Math.min(elapsed, 0.1f));
		// At 60 per second and a 0.05 step, credit grows by 3, so take returns 3 if slots allow.
		acc = Math.min(acc + perSecond * dt, perFrame);
		int want = Math.min((int) acc, max - active);
		acc -= want;
		return want;
	}
}
