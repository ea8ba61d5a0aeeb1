/*
 * Holds one weather type on a floor by adding a layer tagged with this event's uid. onApply adds
 * the layer, clearing the others first when exclusive. Each onTick finds the layer again by uid
 * and ends the event once it is gone. A CLOUDY type instead keeps every layer cleared. refresh
 * depends on the layer cached by the latest onTick.
 */
package com.obletra.shatteredpixeldungeon.weather.event;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.utils.Bundle;

import com.badlogic.gdx.Gdx;

import java.util.Locale;

public class ForcedWeatherEvent extends WeatherEvent {

	public WeatherType type = WeatherType.RAIN;
	public float intensity = 0.7f;
	public boolean exclusive = false;
	public boolean suppress = false;

	/**
	 * Not saved, so it stays null after a load until the next onTick finds the layer again.
	 */
	private transient WeatherLayer fw_layer;

	public ForcedWeatherEvent() {
		super();
	}

	public ForcedWeatherEvent(WeatherType type, float intensity, float turns,
							  boolean exclusive, boolean suppress) {
		this.type = type;
		this.intensity = intensity;
		this.left = turns;
		this.exclusive = exclusive;
		this.suppress = suppress;
	}

	@Override
	public String id() {
		// Gives a per-type id, e.g. RAIN gives "forced_rain".
		return "forced_" + type.name().toLowerCase(Locale.ROOT);
	}

	@Override
	public String displayName() {
		return Gdx.app == null
				? "Forced " + type.title()
				: Messages.get(ForcedWeatherEvent.class, "name", type.title());
	}

	@Override
	public void onApply(FloorWeather fw, Level level, boolean showMsg) {
		if (exclusive) fw.clearLayers();
		// CLOUDY is never accepted as a layer, so applying it means clearing every layer and
		// adding none.
		if (type == WeatherType.CLOUDY) {
			fw.clearLayers();
			return;
		}
		// The layer gets no turn count of its own (-1) and is removed with the event by uid. If
		// the floor rejects it, the event ends at once.
		if (!fw.addLayer(WeatherLayer.event(type, intensity, -1, uid))) {
			finish();
		}
	}

	@Override
	public void onTick(FloorWeather fw, Level level, boolean showMsg) {
		if (type == WeatherType.CLOUDY) {
			if (!fw.layers.isEmpty()) fw.clearLayers();
			return;
		}
		fw_layer = fw.layerOfEvent(uid);
		if (fw_layer == null) finish();
	}

	@Override
	public void refresh(WeatherEvent other) {
		super.refresh(other);
		if (other instanceof ForcedWeatherEvent) {
			intensity = ((ForcedWeatherEvent) other).intensity;
			// Before the first onTick the cache is null, so only the field changes and the live
			// layer keeps its old intensity.
			if (fw_layer != null) fw_layer.setIntensity(intensity);
		}
	}

	@Override
	public boolean suppressesNatural() {
		return suppress;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("type", type.name());
		bundle.put("intensity", intensity);
		bundle.put("exclusive", exclusive);
		bundle.put("suppress", suppress);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		try {
			type = WeatherType.valueOf(bundle.getString("type"));
		} catch (Exception e) {
			// A type name that does not parse becomes CLOUDY, so the restored event clears layers
			// instead of adding one.
			type = WeatherType.CLOUDY;
		}
		intensity = bundle.getFloat("intensity");
		exclusive = bundle.getBoolean("exclusive");
		suppress = bundle.getBoolean("suppress");
	}
}
