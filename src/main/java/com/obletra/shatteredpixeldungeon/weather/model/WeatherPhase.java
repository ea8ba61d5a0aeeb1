package com.obletra.shatteredpixeldungeon.weather.model;

/**
 * Stages of a layer's lifecycle; event layers are created at PEAK.
 */
public enum WeatherPhase {
	CALM,
	BUILDING,
	PEAK,
	SUBSIDING
}
