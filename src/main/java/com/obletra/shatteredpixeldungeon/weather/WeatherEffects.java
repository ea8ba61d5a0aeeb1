/*
 * Drives floor weather as an actor that spends one turn per act. Each act ticks the current
 * level's FloorWeather, stamps its lastTick with the clock and may fire a steam fog event. It then
 * rolls Wet and FrostStiff on living characters from rain, snow and hail intensity. The
 * actPriority set in the constructor orders it among actors acting at the same time.
 */
package com.obletra.shatteredpixeldungeon.weather;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostStiff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.weather.event.SteamFogEvent;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.utils.Random;

public class WeatherEffects extends Actor {

	public WeatherEffects() {
		actPriority = -31;
	}

	@Override
	public boolean act() {
		if (Dungeon.level == null) {
			// With no level loaded it still spends a turn, so the actor keeps being scheduled.
			spend(1f);
			return true;
		}

		Level level = Dungeon.level;
		FloorWeather fw = level.weather();

		fw.tick(level, true);
		fw.lastTick = FloorWeather.clockNow();

		if (SteamFogEvent.shouldTrigger(fw, level)) {
			fw.triggerEvent(new SteamFogEvent(), level, true);
		}

		applyToChars(fw, level);

		spend(1f);
		return true;
	}

	private static void applyToChars(FloorWeather fw, Level level) {
		float rainI = fw.intensityOf(WeatherType.RAIN);
		float snowI = fw.intensityOf(WeatherType.SNOW);
		float hailI = fw.intensityOf(WeatherType.HAIL);
		float coldI = Math.max(snowI, hailI);
		// With neither rain nor cold there is nothing to roll, so the character loop is skipped.
		if (rainI <= 0 && coldI <= 0) return;

		for (Char ch : Actor.chars()) {
			// Dead characters and positions outside the level's cells are skipped.
			if (!ch.isAlive() || ch.pos < 0 || ch.pos >= level.length()) continue;
			// Rain must exceed 0.2, and the chance is 0.20 + 0.35 × rain; for example, rain 0.6
			// gives 0.41 per turn.
			if (rainI > 0.2f && !isExemptFromWet(ch)
					&& Random.Float() < 0.20f + 0.35f * rainI) {
				Wet wet = ch.buff(Wet.class);
				if (wet == null) {
					Buff.affect(ch, Wet.class);
				} else {
					// An existing Wet is refreshed to at least 20 turns left and, with chance 0.10
					// × rain (0.06 at rain 0.6), gains a layer.
					wet.left = Math.max(wet.left, 20f);
					if (Random.Float() < 0.10f * rainI) wet.addLayer();
				}
			}
			// Cold is the larger of snow and hail. Heroes and characters that already have
			// FrostStiff are skipped, and the chance is 0.04 + 0.08 × cold, for example 0.12 at
			// cold 1.
			if (coldI > 0 && !(ch instanceof Hero)
					&& !isExemptFromFrost(ch)
					&& ch.buff(FrostStiff.class) == null
					&& Random.Float() < 0.04f + 0.08f * coldI) {
				Buff.affect(ch, FrostStiff.class);
			}
		}
	}

	/**
	 * Aquatic, fiery and inorganic characters, and any immune to Wet, never get wet from rain.
	 */
	public static boolean isExemptFromWet(Char ch) {
		if (Char.hasProp(ch, Char.Property.AQUATIC)) return true;
		if (Char.hasProp(ch, Char.Property.FIERY)) return true;
		if (Char.hasProp(ch, Char.Property.INORGANIC)) return true;
		if (ch.isImmune(Wet.class)) return true;
		return false;
	}

	/**
	 * Same exemptions as for Wet, plus icy characters, with immunity checked against FrostStiff.
	 */
	public static boolean isExemptFromFrost(Char ch) {
		if (Char.hasProp(ch, Char.Property.AQUATIC)) return true;
		if (Char.hasProp(ch, Char.Property.FIERY)) return true;
		if (Char.hasProp(ch, Char.Property.INORGANIC)) return true;
		if (Char.hasProp(ch, Char.Property.ICY)) return true;
		if (ch.isImmune(FrostStiff.class)) return true;
		return false;
	}
}
