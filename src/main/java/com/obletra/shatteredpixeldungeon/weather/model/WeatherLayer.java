/*
 * One saveable weather layer: a type, a lifecycle phase, an intensity clamped to 0-1, and turn
 * counters. The layer is either natural or owned by an event through eventUid. event() builds
 * event layers at PEAK with a phase timer that is effectively endless.
 */
package com.obletra.shatteredpixeldungeon.weather.model;

import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

public class WeatherLayer implements Bundlable {

	public enum Source {NATURAL, EVENT}

	public WeatherType type = WeatherType.CLOUDY;
	public WeatherPhase phase = WeatherPhase.BUILDING;

	public float intensity = 0.5f;

	public float phaseTurnsLeft = 100;

	public float peakTurns = 0;

	public Source source = Source.NATURAL;

	/**
	 * A negative value means no countdown; toString shows a count only when this is 0 or more.
	 */
	public float remaining = -1;

	public int eventUid = 0;

	public WeatherLayer() {
	}

	public WeatherLayer(WeatherType type, WeatherPhase phase, float intensity, float phaseTurnsLeft) {
		this.type = type;
		this.phase = phase;
		this.intensity = clamp(intensity);
		this.phaseTurnsLeft = phaseTurnsLeft;
	}

	public static WeatherLayer event(WeatherType type, float intensity, float turns, int uid) {
		// Float.MAX_VALUE keeps an event layer from ever running out its phase timer.
		WeatherLayer layer = new WeatherLayer(type, WeatherPhase.PEAK, intensity, Float.MAX_VALUE);
		layer.source = Source.EVENT;
		layer.remaining = turns;
		layer.eventUid = uid;
		return layer;
	}

	public boolean isNatural() {
		return source == Source.NATURAL;
	}

	public void setIntensity(float value) {
		intensity = clamp(value);
	}

	private static float clamp(float value) {
		return Math.max(0f, Math.min(1f, value));
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		bundle.put("type", type.name());
		bundle.put("phase", phase.name());
		bundle.put("intensity", intensity);
		// Capped at 1e9, so a saved event layer comes back with 1e9 rather than Float.MAX_VALUE.
		bundle.put("phase_left", Math.min(phaseTurnsLeft, 1e9f));
		bundle.put("peak_turns", peakTurns);
		bundle.put("source", source.name());
		bundle.put("remaining", remaining);
		bundle.put("event_uid", eventUid);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		// Names that do not parse fall back: type to CLOUDY, phase to PEAK, source to NATURAL. A
		// missing remaining becomes -1.
		try {
			type = WeatherType.valueOf(bundle.getString("type"));
		} catch (Exception e) {
			type = WeatherType.CLOUDY;
		}
		try {
			phase = WeatherPhase.valueOf(bundle.getString("phase"));
		} catch (Exception e) {
			phase = WeatherPhase.PEAK;
		}
		intensity = clamp(bundle.getFloat("intensity"));
		phaseTurnsLeft = bundle.getFloat("phase_left");
		peakTurns = bundle.getFloat("peak_turns");
		try {
			source = Source.valueOf(bundle.getString("source"));
		} catch (Exception e) {
			source = Source.NATURAL;
		}
		remaining = bundle.contains("remaining") ? bundle.getFloat("remaining") : -1;
		eventUid = bundle.getInt("event_uid");
	}

	@Override
	public String toString() {
		String suffix;
		if (source == Source.EVENT) {
			suffix = " [EVENT" + (remaining >= 0 ? " " + (int) remaining : "") + "]";
		} else {
			suffix = " (" + (int) phaseTurnsLeft + ")";
		}
		// e.g. RAIN/PEAK 0.70 [EVENT] for an event layer with no countdown.
		return type.name() + "/" + phase.name() + String.format(" %.2f", intensity) + suffix;
	}
}
