/*
 * Rolls the phase lengths and intensities of natural weather layers. newNaturalLayer builds a
 * layer for a starting phase, rollCalm gives a longer calm stretch for the first level of a floor,
 * and advance moves a layer into its next phase. BUILDING leads to PEAK or SUBSIDING, PEAK may
 * repeat before subsiding, and SUBSIDING allows one weaker stretch before advance returns false.
 */
package com.obletra.shatteredpixeldungeon.weather;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherPhase;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.utils.Random;

public final class WeatherLifecycle {

	public static WeatherLayer newNaturalLayer(WeatherType type, WeatherPhase startPhase) {
		// The constructor's 0.5 and 100 are overwritten by every branch below.
		WeatherLayer l = new WeatherLayer(type, startPhase, 0.5f, 100f);
		switch (startPhase) {
			case PEAK:
				l.phaseTurnsLeft = LevelEffectCallback.randomRange(60f, 90f);
				l.intensity = LevelEffectCallback.randomRange(0.25f, 0.70f);
				break;
			case SUBSIDING:
				l.phaseTurnsLeft = LevelEffectCallback.randomRange(50f, 70f);
				l.intensity = LevelEffectCallback.randomRange(0.10f, 0.35f);
				break;
			case BUILDING:
			default:
				// Any start phase other than PEAK or SUBSIDING is treated as BUILDING.
				l.phase = WeatherPhase.BUILDING;
				l.phaseTurnsLeft = LevelEffectCallback.randomRange(40f, 70f);
				l.intensity = LevelEffectCallback.randomRange(0.15f, 0.35f);
				break;
		}
		return l;
	}

	public static float rollCalm(boolean firstLevelOfFloor) {
		if (firstLevelOfFloor) return LevelEffectCallback.randomRange(180f, 240f);
		return LevelEffectCallback.randomRange(150f, 200f);
	}

	/**
	 * Returns true when the layer carries on with new phase values, and false when it has no next
	 * phase.
	 */
	public static boolean advance(WeatherLayer layer) {
		switch (layer.phase) {
			case BUILDING:
				// 65% of building layers reach PEAK at 0.70–0.95 intensity; the rest go to
				// SUBSIDING at 0.30–0.40.
				if (Random.Float() < 0.65f) {
					layer.phase = WeatherPhase.PEAK;
					layer.phaseTurnsLeft = LevelEffectCallback.randomRange(60f, 90f);
					layer.setIntensity(Random.Float() * 0.25f + 0.70f);
				} else {
					layer.phase = WeatherPhase.SUBSIDING;
					layer.phaseTurnsLeft = LevelEffectCallback.randomRange(40f, 60f);
					layer.setIntensity(Random.Float() * 0.10f + 0.30f);
				}
				return true;
			case PEAK:
				// A 25% chance extends PEAK at 0.65–0.90 intensity; otherwise the layer goes to
				// SUBSIDING at 0.35–0.45.
				if (Random.Float() < 0.25f) {
					layer.phaseTurnsLeft = LevelEffectCallback.randomRange(30f, 50f);
					layer.setIntensity(Random.Float() * 0.25f + 0.65f);
				} else {
					layer.phase = WeatherPhase.SUBSIDING;
					layer.phaseTurnsLeft = LevelEffectCallback.randomRange(50f, 70f);
					layer.setIntensity(Random.Float() * 0.10f + 0.35f);
				}
				return true;
			case SUBSIDING:
				// Subsiding layers set by the branches above always start above 0.22, so they
				// first drop to 0.15 for 40–70 turns; the next call then sees 0.15 and returns
				// false.
				if (layer.intensity > 0.22f) {
					layer.setIntensity(0.15f);
					layer.phaseTurnsLeft = Random.Float() * 30f + 40f;
					return true;
				}
				return false;
			default:
				return false;
		}
	}
}
