/*
 * Turns heavy fire on a wet floor into a 40-turn fog event. shouldTrigger decides when to start
 * it. onApply adds a FOG layer at 0.65 tagged with the event uid unless fog at least that dense is
 * already there. onExpire removes that layer and tells the player.
 */
package com.obletra.shatteredpixeldungeon.weather.event;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;

import com.badlogic.gdx.Gdx;

public class SteamFogEvent extends WeatherEvent {

	public SteamFogEvent() {
		super();
		left = 40f;
	}

	public static boolean shouldTrigger(FloorWeather fw, Level level) {
		// The event starts only when every check passes: a level exists, no steam fog event is
		// already running, there is a rain layer or wetness is at least 0.35, and the Fire blob
		// volume is at least 120.
		if (level == null) return false;
		if (fw.hasEvent("steam_fog")) return false;
		if (!fw.has(WeatherType.RAIN) && fw.wetness < 0.35f) return false;
		Blob fire = level.blobs.get(Fire.class);
		return fire != null && fire.volume >= 120;
	}

	@Override
	public String id() {
		return "steam_fog";
	}

	@Override
	public String displayName() {
		return Gdx.app == null
				? "Steam Fog"
				: Messages.get(SteamFogEvent.class, "name");
	}

	@Override
	public void onApply(FloorWeather fw, Level level, boolean showMsg) {
		WeatherLayer existing = fw.layerOf(WeatherType.FOG);
		// Existing fog at 0.65 or more is left alone, and no layer is added, so expiry then shows
		// no message.
		if (existing != null && existing.intensity >= 0.65f) return;
		fw.addLayer(WeatherLayer.event(WeatherType.FOG, 0.65f, -1, uid));
		if (showMsg && Gdx.app != null)
			GLog.w(Messages.get(SteamFogEvent.class, "applied"));
	}

	@Override
	public void onExpire(FloorWeather fw, Level level, boolean showMsg) {
		// Checked before super removes the uid's layers; checking afterwards would always find
		// nothing and never show the message.
		boolean had = fw.layerOfEvent(uid) != null;
		super.onExpire(fw, level, showMsg);
		if (showMsg && had && Gdx.app != null)
			GLog.i(Messages.get(SteamFogEvent.class, "expired"));
	}
}
