/*
 * Keeps one string key per floor, built from depth and branch. keepScroll records the current
 * floor on its first read there and only then rolls Random.Int(3). So the one-in-three chance is
 * tried once per floor, whether or not it succeeds. The level-state methods let callers check or
 * clear the current floor's entry, and the key list is saved to and restored from the bundle.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

import Easing2.Interpolation;

// The first scroll read on each floor has a 1/3 chance to be kept.
public class Bookmark extends Relic {
	{
		image = 1;
	}

	private final ArrayList<String> floors = new ArrayList<>();

	/**
	 * Adds levelKey and returns true only if it was absent, so a second call with the same key
	 * returns false and leaves the list unchanged.
	 */
	public static boolean firstReadOn(ArrayList<String> floors, String levelKey) {
		if (floors.contains(levelKey)) {
			return false;
		}
		floors.add(levelKey);
		return true;
	}

	/**
	 * Both depth and branch go into the key, so the same depth on another branch counts as a
	 * separate floor.
	 */
	public static String floorKey(int depth, int branch) {
		return Interpolation.join(":", depth, branch);
	}

	@Override
	public boolean hasLevelState() {
		return true;
	}

	@Override
	public boolean keepScroll(Hero hero, Scroll read) {
		if (!firstReadOn(floors, floorKey(Dungeon.depth, Dungeon.branch))) {
			return false;
		}
		if (Random.Int(3) != 0) {
			return false;
		}
		GLog.p(Messages.get(this, "kept", read.name()));
		return true;
	}

	@Override
	public boolean levelStateUsed() {
		return floors.contains(floorKey(Dungeon.depth, Dungeon.branch));
	}

	@Override
	public boolean resetLevelState() {
		// Returns false when the current floor was never recorded; otherwise the next read there
		// gets a fresh roll.
		return floors.remove(floorKey(Dungeon.depth, Dungeon.branch));
	}

	private static final String FLOORS = "floors";

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Clearing first means a restore replaces the list instead of appending to it; a bundle
		// without the key leaves it empty.
		floors.clear();
		if (bundle.contains(FLOORS)) {
			for (String floor : bundle.getStringArray(FLOORS)) {
				floors.add(floor);
			}
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(FLOORS, floors.toArray(new String[0]));
	}
}
