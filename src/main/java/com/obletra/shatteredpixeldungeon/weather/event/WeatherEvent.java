/*
 * Base class for timed weather events that own layers by uid. Subclasses hook into apply, tick and
 * expire. A negative left means the event has no time limit.
 */
package com.obletra.shatteredpixeldungeon.weather.event;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

public abstract class WeatherEvent implements Bundlable {

	public int uid = 0;
	public float left = -1;
	protected boolean finished = false;

	public abstract String id();

	public String displayName() {
		return id();
	}

	public void onApply(FloorWeather fw, Level level, boolean showMsg) {
	}

	public void onTick(FloorWeather fw, Level level, boolean showMsg) {
	}

	public void onExpire(FloorWeather fw, Level level, boolean showMsg) {
		// Removes every layer tagged with this event's uid.
		fw.removeLayersOfEvent(uid);
	}

	public boolean stackable() {
		return false;
	}

	public boolean suppressesNatural() {
		return false;
	}

	public void refresh(WeatherEvent other) {
		// Two timed events keep the longer time, e.g. 10 and 25 give 25. If either has no time
		// limit (negative), the result has none: 10 and -1 give -1.
		if (left >= 0 && other.left >= 0) {
			left = Math.max(left, other.left);
		} else {
			left = -1;
		}
	}

	public void finish() {
		// Only sets a flag; callers read it back through isFinished.
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		bundle.put("uid", uid);
		bundle.put("left", left);
		bundle.put("finished", finished);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		uid = bundle.getInt("uid");
		left = bundle.getFloat("left");
		finished = bundle.getBoolean("finished");
	}
}
