package com.obletra.shatteredpixeldungeon.weather.model;

import java.util.List;

/**
 * Decides which weather layers may share a floor. canAdd checks an incoming layer against each
 * existing one, using the coexist table and the replace rules. The table is indexed by WeatherType
 * ordinal, so reordering that enum changes the rules.
 */
public final class WeatherRules {

	/**
	 * Rows and columns follow the order CLOUDY, CLEAR, SNOW, RAIN, HAIL, FOG. Only FOG pairs with
	 * CLEAR, SNOW, RAIN or HAIL, and no type pairs with itself.
	 */
	private static final boolean[][] COEXIST = {
			{ false, false, false, false, false, false },
			{ false, false, false, false, false, true  },
			{ false, false, false, false, false, true  },
			{ false, false, false, false, false, true  },
			{ false, false, false, false, false, true  },
			{ false, true,  true,  true,  true,  false },
	};

	public static boolean canCoexist(WeatherType a, WeatherType b) {
		return COEXIST[a.ordinal()][b.ordinal()];
	}

	public static boolean canReplace(WeatherLayer existing, WeatherLayer newcomer) {
		// Only a natural newcomer over an event layer is refused; events replace anything.
		if (newcomer.source == WeatherLayer.Source.EVENT) return true;
		if (existing.source != WeatherLayer.Source.NATURAL) return false;
		return true;
	}

	public static boolean isPrecipitation(WeatherType t) {
		return t == WeatherType.RAIN || t == WeatherType.SNOW || t == WeatherType.HAIL;
	}

	public static int dominance(WeatherType t) {
		switch (t) {
			case HAIL:
			case RAIN:
			case SNOW:
				return 3;
			case FOG:
				return 2;
			case CLEAR:
				return 1;
			case CLOUDY:
			default:
				return 0;
		}
	}

	public static boolean canAdd(List<WeatherLayer> existing, WeatherLayer incoming) {
		// cloudy never becomes a layer
		if (incoming.type == WeatherType.CLOUDY) return false;
		for (WeatherLayer x : existing) {
			// A layer that may stay alongside the newcomer is skipped. A clashing one must be
			// replaceable, or the newcomer is refused.
			if (x.type != incoming.type && canCoexist(x.type, incoming.type)) continue;
			if (canReplace(x, incoming)) continue;
			return false;
		}
		return true;
	}
}
