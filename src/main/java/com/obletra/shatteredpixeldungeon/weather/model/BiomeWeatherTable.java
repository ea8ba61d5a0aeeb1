/*
 * Maps a dungeon position to a region, and each region to an entry of weighted weather types and
 * start settings. regionFor picks the region from depth, branch and boss flag. get looks up the
 * entry and falls back to NEUTRAL. pick on the entry draws a weather type in proportion to its
 * weight.
 */
package com.obletra.shatteredpixeldungeon.weather.model;

import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.watabou.utils.Random;

import java.util.EnumMap;
import java.util.Map;

public final class BiomeWeatherTable {

	public enum Region {
		SEWERS, PRISON, CAVES, CITY, HALLS,
		FOREST, JUNGLE, MINES,
		INDOOR, BOSS, NEUTRAL
	}

	public static final class Entry {

		/**
		 * Kept in ordinal order by EnumMap, which fixes the order pick walks through the weights.
		 */
		public final EnumMap<WeatherType, Float> weights =
				new EnumMap<WeatherType, Float>(WeatherType.class);

		public float fogCompanionChance = 0f;
		public float startCalm = 0.45f;
		public float startBuilding = 0.30f;
		public boolean naturalCycle = true;

		public Entry w(WeatherType t, float wt) {
			weights.put(t, wt);
			return this;
		}

		public Entry fog(float chance) {
			fogCompanionChance = chance;
			return this;
		}

		/**
		 * Weighted draw, optionally leaving out CLOUDY. For SEWERS without cloudy, the total is 65
		 * and entries are walked as CLEAR 5, RAIN 40, FOG 20. So r below 5 gives CLEAR, below 45
		 * gives RAIN, and otherwise FOG.
		 */
		public WeatherType pick(boolean allowCloudy) {
			float total = 0f;
			for (Map.Entry<WeatherType, Float> e : weights.entrySet()) {
				if (!allowCloudy && e.getKey() == WeatherType.CLOUDY) continue;
				total += e.getValue();
			}
			// An entry with only CLOUDY weight and allowCloudy false totals zero and returns
			// CLOUDY.
			if (total <= 0f) return WeatherType.CLOUDY;
			float r = Random.Float() * total;
			for (Map.Entry<WeatherType, Float> e : weights.entrySet()) {
				if (!allowCloudy && e.getKey() == WeatherType.CLOUDY) continue;
				r -= e.getValue();
				if (r < 0f) return e.getKey();
			}
			// Reached only if float rounding leaves r at or above zero after the last weight.
			return WeatherType.CLOUDY;
		}
	}

	private static final EnumMap<Region, Entry> TABLE = new EnumMap<Region, Entry>(Region.class);

	static {
		TABLE.put(Region.SEWERS, new Entry()
				.w(WeatherType.CLOUDY, 35f).w(WeatherType.RAIN, 40f)
				.w(WeatherType.FOG, 20f).w(WeatherType.CLEAR, 5f)
				.fog(0.25f));

		TABLE.put(Region.PRISON, new Entry()
				.w(WeatherType.CLOUDY, 35f).w(WeatherType.FOG, 35f)
				.w(WeatherType.RAIN, 25f).w(WeatherType.CLEAR, 5f)
				.fog(0.20f));

		TABLE.put(Region.CAVES, new Entry()
				.w(WeatherType.CLOUDY, 30f).w(WeatherType.SNOW, 40f)
				.w(WeatherType.HAIL, 25f).w(WeatherType.CLEAR, 5f)
				.fog(0.15f));

		TABLE.put(Region.FOREST, new Entry()
				.w(WeatherType.CLOUDY, 25f).w(WeatherType.RAIN, 40f)
				.w(WeatherType.CLEAR, 25f).w(WeatherType.SNOW, 10f)
				.fog(0.30f));

		TABLE.put(Region.JUNGLE, new Entry()
				.w(WeatherType.CLOUDY, 20f).w(WeatherType.RAIN, 45f)
				.w(WeatherType.FOG, 25f).w(WeatherType.CLEAR, 10f)
				.fog(0.40f));

		TABLE.put(Region.CITY, new Entry()
				.w(WeatherType.CLOUDY, 30f).w(WeatherType.CLEAR, 50f)
				.w(WeatherType.FOG, 20f));

		TABLE.put(Region.HALLS, new Entry()
				.w(WeatherType.CLOUDY, 30f).w(WeatherType.CLEAR, 70f));

		TABLE.put(Region.MINES, new Entry()
				.w(WeatherType.CLOUDY, 30f).w(WeatherType.FOG, 40f)
				.w(WeatherType.CLEAR, 30f));

		// Boss and indoor floors have cloudy as their only weight, no natural cycle, and always
		// start calm.
		Entry boss = new Entry().w(WeatherType.CLOUDY, 1f);
		boss.naturalCycle = false;
		boss.startCalm = 1.0f;
		TABLE.put(Region.BOSS, boss);
		Entry indoor = new Entry().w(WeatherType.CLOUDY, 1f);
		indoor.naturalCycle = false;
		indoor.startCalm = 1.0f;
		TABLE.put(Region.INDOOR, indoor);
		TABLE.put(Region.NEUTRAL, new Entry().w(WeatherType.CLOUDY, 1f));
		// neutral keeps its natural cycle but always starts calm
		TABLE.get(Region.NEUTRAL).startCalm = 1.0f;
	}

	public static Entry get(Region region) {
		Entry e = TABLE.get(region);
		return e == null ? TABLE.get(Region.NEUTRAL) : e;
	}

	public static Region regionFor(int depth, int branch, boolean boss) {
		// Checked before the boss flag, so a boss floor in one of these branches is still INDOOR.
		if (SubFloors.isSubBranch(branch) || branch == 11) return Region.INDOOR;
		if (boss) return Region.BOSS;
		// Checked before the branch rules, so any depth over 100 is NEUTRAL whatever the branch.
		if (depth > 100) return Region.NEUTRAL;
		// In branch 2, depth 6-9 is JUNGLE, depth 11-14 is CITY, and every other depth is FOREST.
		// Depth 12 in branch 0 instead falls through to CAVES.
		if (branch == 2 && depth >= 6 && depth <= 9) return Region.JUNGLE;
		if (branch == 2 && depth >= 11 && depth <= 14) return Region.CITY;
		if (branch == 2) return Region.FOREST;
		if (branch == 1) return Region.MINES;
		if (depth >= 1 && depth <= 4) return Region.SEWERS;
		if (depth >= 6 && depth <= 9) return Region.PRISON;
		if (depth >= 11 && depth <= 14) return Region.CAVES;
		if (depth >= 16 && depth <= 19) return Region.CITY;
		if (depth >= 21) return Region.HALLS;
		// Main-branch depths 5, 10, 15 and 20 that are not boss floors, and depth 0 or below, end
		// up here.
		return Region.NEUTRAL;
	}
}
