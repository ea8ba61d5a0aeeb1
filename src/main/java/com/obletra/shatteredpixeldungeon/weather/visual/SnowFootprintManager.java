/*
 * Tracks short-lived snow footprints for each level, holding levels and characters as weak map
 * keys so their entries can be dropped once those objects are otherwise unreachable. onCharStep is
 * the entry point. When snow cover is on and a grounded character moves onto a cell that
 * isSnowFloor accepts, it works out a pixel position and heading, alternates feet with a
 * per-character counter and appends to the level's list. tickTurn ages that list, and
 * storeForLevel and restoreForLevel move it through a Bundle. The drawing side reads the same
 * list, so every change to it locks the list itself.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class SnowFootprintManager {

	/**
	 * One list per level, created lazily by getFootprints.
	 */
	private static final Map<Level, ArrayList<Footprint>> levelFootprints = new WeakHashMap<>();
	/**
	 * Counts the steps each character has taken while leaving prints. Its parity picks the foot,
	 * and nothing here resets it, so it carries over between levels.
	 */
	private static final Map<Char, Integer> charStepCounters = new WeakHashMap<>();

	/**
	 * Returns null only for a null level. Otherwise it creates and registers an empty list on
	 * first use, so callers for the same level share one list. The method lock guards the map, not
	 * the list.
	 */
	public static synchronized ArrayList<Footprint> getFootprints(Level level) {
		if (level == null) {
			return null;
		}
		ArrayList<Footprint> footprints = levelFootprints.get(level);
		if (footprints == null) {
			footprints = new ArrayList<>();
			levelFootprints.put(level, footprints);
		}
		return footprints;
	}

	public static boolean isSnowFloor(Level level, int cell) {
		if (level == null || cell < 0 || cell >= level.length()) {
			return false;
		}

		int terrain = level.map[cell];
		boolean isTrap = terrain == 18 || terrain == 17 || terrain == 19;
		boolean isEntrance = terrain == 7 || terrain == 37;
		boolean isExit = terrain == 8 || terrain == 22 || terrain == 21;
		// bit 1 of the terrain flags marks passable terrain
		boolean passable = terrain < Terrain.flags.length && (Terrain.flags[terrain] & 1) != 0;

		// Terrain 29 is decided by WeatherManager.isWaterFrozen() alone, before the passability
		// test, so it can count as snow even when it is not flagged passable.
		if (terrain == 29) {
			return WeatherManager.isWaterFrozen();
		}

		// Other terrain counts only if it is passable or one of the listed trap, entrance or exit
		// values, and then only if it is none of the excluded values.
		if (passable || isTrap || isEntrance || isExit) {
			return terrain != 0
					&& terrain != 29
					&& terrain != 9
					&& terrain != 5
					&& terrain != 6
					&& terrain != 10
					&& terrain != 31;
		}

		return false;
	}

	/**
	 * Ignores a null character, a missing level, no snow cover, flying or levitating characters,
	 * staying in place and steps onto non-snow cells. The counter only advances for steps that
	 * pass every check, so a skipped step does not switch the foot.
	 */
	public static void onCharStep(Char ch, int oldPos, int newPos) {
		if (ch == null || Dungeon.level == null) {
			return;
		}
		if (!WeatherManager.hasSnowCover()) {
			return;
		}
		if (ch.flying || ch.buff(Levitation.class) != null) {
			return;
		}
		if (oldPos == newPos) {
			return;
		}

		Level level = Dungeon.level;
		if (!isSnowFloor(level, newPos)) {
			return;
		}

		// Cells are row-major indices, so x is the remainder and y the quotient by the level
		// width.
		int width = level.width();
		int oldX = oldPos % width;
		int oldY = oldPos / width;
		int newX = newPos % width;
		int newY = newPos / width;

		int dx = newX - oldX;
		int dy = newY - oldY;
		if (dx == 0 && dy == 0) {
			return;
		}

		// perp is the step direction turned 90 degrees and normalised, so a diagonal step (len √2)
		// gets the same sideways offset as a straight one.
		float len = (float) Math.hypot(dx, dy);
		float perpX = -dy / len;
		float perpY = dx / len;
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
		boolean isLarge = ch.properties().contains(Char.Property.LARGE);

		int stepIndex;
		synchronized (charStepCounters) {
			Integer current = charStepCounters.get(ch);
			stepIndex = current == null ? 0 : current;
			charStepCounters.put(ch, stepIndex + 1);
		}

		// Even counts give a left print and odd counts a right one. Large characters push each
		// print 1.6 times further from the centre line, 3.2 pixels instead of 2.
		boolean isLeft = stepIndex % 2 == 0;
		float side = isLeft ? -2f : 2f;
		if (isLarge) {
			side *= 1.6f;
		}

		float offsetX = perpX * side;
		float offsetY = perpY * side;
		// Cells are 16 pixels wide and the print starts at the cell centre. It is shifted
		// sideways, then pulled 1.5 pixels back along the step direction. Example: stepping from
		// (3,4) to (4,4) on an even count gives perp (0,1), centre (72,72), offset (0,-2) and
		// stride (1.5,0), so the print lands at (70.5,70) with angle 0 and lasts 5 turns.
		float centerX = newX * 16f + 8f;
		float centerY = newY * 16f + 8f;
		float strideX = perpY * 1.5f;
		float strideY = dy / len * 1.5f;
		Footprint footprint = new Footprint(newPos, centerX + offsetX - strideX, centerY + offsetY - strideY, angle, isLeft, isLarge, 5f);

		ArrayList<Footprint> footprints = getFootprints(level);
		synchronized (footprints) {
			footprints.add(footprint);

			// Caps each level at 240 prints by evicting the oldest, which sits at index 0 because
			// new prints are appended.
			if (footprints.size() > 240) {
				footprints.remove(0);
			}
		}
	}

	/**
	 * Without a "footprints" key the current list is left untouched. Otherwise the list is
	 * replaced by the saved prints, skipping entries that are not Footprint or have already
	 * expired.
	 */
	public static void restoreForLevel(Level level, Bundle bundle) {
		if (level == null || bundle == null || !bundle.contains("footprints")) {
			return;
		}

		ArrayList<Footprint> footprints = getFootprints(level);
		synchronized (footprints) {
			footprints.clear();
			for (Bundlable b : bundle.getCollection("footprints")) {
				if (b instanceof Footprint) {
					Footprint footprint = (Footprint) b;
					if (footprint.turnsLeft > 0f) {
						footprints.add(footprint);
					}
				}
			}
		}
	}

	/**
	 * Always returns a bundle. An empty list writes no "footprints" key, which restoreForLevel
	 * then treats as nothing to restore.
	 */
	public static Bundle storeForLevel(Level level) {
		Bundle bundle = new Bundle();
		if (level == null) {
			return bundle;
		}

		ArrayList<Footprint> footprints = getFootprints(level);
		if (footprints == null) {
			return bundle;
		}
		synchronized (footprints) {
			if (!footprints.isEmpty()) {
				bundle.put("footprints", footprints);
			}
		}
		return bundle;
	}

	/**
	 * Subtracts the elapsed turns from each print and removes prints at or below zero. Iterating
	 * from the end keeps the indices valid while removing.
	 */
	public static void tickTurn(Level level, float turnsElapsed) {
		if (level == null || turnsElapsed <= 0) {
			return;
		}

		ArrayList<Footprint> footprints = getFootprints(level);
		if (footprints == null) {
			return;
		}
		synchronized (footprints) {
			for (int i = footprints.size() - 1; i >= 0; i--) {
				Footprint footprint = footprints.get(i);
				footprint.turnsLeft -= turnsElapsed;
				if (footprint.turnsLeft <= 0f) {
					footprints.remove(i);
				}
			}
		}
	}

	/**
	 * A serializable print. cell drives the visibility checks when drawing, x and y are pixel
	 * coordinates, angle is the heading in degrees, and turnsLeft is faded against initialTurns.
	 */
	public static class Footprint implements Bundlable {
		public int cell;
		public float x;
		public float y;
		public float angle;
		public boolean isLeft;
		public boolean isLarge;
		public float turnsLeft;
		public float initialTurns;

		public Footprint() {
		}

		public Footprint(int cell, float x, float y, float angle, boolean isLeft, boolean isLarge, float turnsLeft) {
			this.cell = cell;
			this.x = x;
			this.y = y;
			this.angle = angle;
			this.isLeft = isLeft;
			this.isLarge = isLarge;
			this.turnsLeft = turnsLeft;
			this.initialTurns = turnsLeft;
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			cell = bundle.getInt("cell");
			x = bundle.getFloat("x");
			y = bundle.getFloat("y");
			angle = bundle.getFloat("angle");
			isLeft = bundle.getBoolean("isLeft");
			isLarge = bundle.getBoolean("isLarge");
			turnsLeft = bundle.getFloat("turnsLeft");
			// Bundles without initialTurns fall back to 5, the lifetime onCharStep gives new
			// prints, so fading still has a non-zero divisor.
			initialTurns = bundle.contains("initialTurns") ? bundle.getFloat("initialTurns") : 5f;
		}

		@Override
		public void storeInBundle(Bundle bundle) {
			bundle.put("cell", cell);
			bundle.put("x", x);
			bundle.put("y", y);
			bundle.put("angle", angle);
			bundle.put("isLeft", isLeft);
			bundle.put("isLarge", isLarge);
			bundle.put("turnsLeft", turnsLeft);
			bundle.put("initialTurns", initialTurns);
		}
	}
}
