/*
 * Abstract base for one weather effect tied to a WeatherType. Subclasses implement start and end
 * against the GameScene and an update over elapsed seconds, and can read the active and
 * entry-start flags kept here.
 */
package com.obletra.shatteredpixeldungeon.weather;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;

public abstract class Weather {
	protected final WeatherType type;
	protected boolean active = false;
	protected boolean entryStart = false;

	public Weather( WeatherType type ) {
		this.type = type;
	}

	public abstract void onStart(GameScene scene);

	public abstract void onUpdate(float seconds);

	public abstract void onEnd(GameScene scene);

	public void setEntryStart(boolean entryStart) {
		this.entryStart = entryStart;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The base intensity is a fixed 0.5 and setIntensity does nothing, so subclasses override both
	 * to make intensity change.
	 */
	public float getIntensity() {
		return 0.5f;
	}

	public float getTargetIntensity() {
		return getIntensity();
	}

	public void setIntensity(float intensity) {}

	/**
	 * With the 0.5 default this is never true, so only a subclass that overrides getIntensity can
	 * fade out.
	 */
	public boolean isFadedOut() {
		return getIntensity() <= 0.001f;
	}

	public void onTerrainChanged(int cell) {}
}
