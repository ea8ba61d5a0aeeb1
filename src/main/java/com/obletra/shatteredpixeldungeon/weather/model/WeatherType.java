package com.obletra.shatteredpixeldungeon.weather.model;

import com.obletra.shatteredpixeldungeon.messages.Messages;

import com.badlogic.gdx.Gdx;

/**
 * The weather kinds. Each has a message key plus English title and description used when no libGDX
 * application is running. Declaration order is the ordinal that WeatherRules indexes its coexist
 * table by.
 */
public enum WeatherType {
	CLOUDY("cloudy", "Overcast",
			"Still air hangs beneath overcast gloom."),
	CLEAR("clear", "Clear",
			"A dry breeze drifts through the halls."),
			SNOW("snow", "Snowfall",
	"Bitter winds carry snow across the floor."),
	RAIN("rain", "Rainfall",
	"Cold rain falls steadily, pooling in low ground."),
			HAIL("hail", "Hailstorm",
	"Fierce gusts hurl hailstones across the stone."),
			FOG("fog", "Dense Fog",
	"Cold white mist rolls through the corridors, obscuring distant sight.");

	private final String key;
	private final String fallbackTitle;
	private final String fallbackDesc;

	WeatherType(String key, String fallbackTitle, String fallbackDesc) {
		this.key = key;
		this.fallbackTitle = fallbackTitle;
		this.fallbackDesc = fallbackDesc;
	}

	public String title() {
		// With an application running, the title is looked up under key + "_title", e.g.
		// "rain_title".
		return Gdx.app == null
				? fallbackTitle
				: Messages.get(WeatherType.class, key + "_title");
	}

}
