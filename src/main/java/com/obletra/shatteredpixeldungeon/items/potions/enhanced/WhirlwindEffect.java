/*
 * Pulls non-allied chars within three tiles of a cell toward it, then damages and paralyzes them
 * where they land. apply gets destinations from planPulls, paralyzes affected chars that won't
 * move, and resolves each pull either at once or after a Pushing animation. planPulls handles
 * movers nearest first and passes each to findPullDestination with a shared set of reserved cells,
 * so no two chars are sent to the same cell or onto an occupied one. canLandAt decides which
 * terrain a char may end on.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class WhirlwindEffect {

	/**
	 * Returns the planned pulls as char-to-destination. It is returned before animated pulls
	 * finish, so its values are targets rather than current positions.
	 */
	public static Map<Char, Integer> apply(int cell, Object damageSource) {
		EnhancedPotionVfx.playWhirlwind(cell);

		ArrayList<Char> affected = new ArrayList<>();
		Map<Char, Integer> pulls = planPulls(cell, affected);

		for (Char ch : affected) {
			// Affected chars with no planned move, such as those on the centre cell, rooted,
			// immovable or without a free closer cell, are paralyzed for 2 turns here. Movers get
			// their paralysis in resolvePullImpact.
			if (!pulls.containsKey(ch)) {
				Buff.prolong(ch, Paralysis.class, 2f);
			}
		}

		for (Map.Entry<Char, Integer> entry : pulls.entrySet()) {
			final Char ch = entry.getKey();
			final int dest = entry.getValue();
			int start = ch.pos;

			// A char with no sprite in the scene cannot be animated, so it is moved and damaged
			// immediately.
			if (ch.sprite == null || ch.sprite.parent == null) {
				resolvePullImpact(ch, dest, damageSource);
				continue;
			}

			if (Dungeon.level.heroFOV[start]) {
				CellEmitter.get(start).burst(Speck.factory(7), 4);
			}

			Actor.add(new Pushing(ch, start, dest, new Callback() {
				@Override
				public void call() {
					resolvePullImpact(ch, dest, damageSource);
				}
			}));
		}

		return pulls;
	}

	/**
	 * affected may be null when only destinations are wanted. Otherwise it collects every living
	 * non-allied char in range, whether or not that char moves.
	 */
	public static Map<Char, Integer> planPulls(final int cell, ArrayList<Char> affected) {
		final int width = Dungeon.level.width();
		final int height = Dungeon.level.height();
		final int originX = cell % width;
		final int originY = cell / width;

		ArrayList<Char> pulls = new ArrayList<>();
		HashSet<Integer> reserved = new HashSet<>();

		for (Char ch : Actor.chars()) {
			if (ch == null || !ch.isAlive()) {
				continue;
			}
			// the hero and allies keep their cells and block them for pulled chars
			if (ch == Dungeon.hero || ch.alignment == Char.Alignment.ALLY) {
				reserved.add(ch.pos);
				continue;
			}

			// Range is the larger of the x and y offsets; for example, origin (10,10) and a char
			// at (12,13) give 3, which is still in range.
			int dist = Math.max(Math.abs((ch.pos % width) - originX), Math.abs((ch.pos / width) - originY));
			if (dist > 3) {
				// An out-of-range char stays put, but its cell is reserved so that no one is
				// pulled onto it.
				reserved.add(ch.pos);
				continue;
			}
			if (affected != null) {
				affected.add(ch);
			}

			if (ch.pos == cell
					|| ch.rooted
					|| ch.properties().contains(Char.Property.IMMOVABLE)
					|| MudAnaconda.isPart(ch)) {
				reserved.add(ch.pos);
				continue;
			}

			pulls.add(ch);
		}

		// Nearer chars are planned first, so they claim the cells closest to the centre; equal
		// distances fall back to trueDistance.
		Collections.sort(pulls, new Comparator<Char>() {
			@Override
			public int compare(Char a, Char b) {
				int da = Dungeon.level.distance(a.pos, cell);
				int db = Dungeon.level.distance(b.pos, cell);
				if (da != db) {
					return da == db ? 0 : (da < db ? -1 : 1);
				}
				return Float.compare(Dungeon.level.trueDistance(a.pos, cell), Dungeon.level.trueDistance(b.pos, cell));
			}
		});

		HashSet<Integer> remainingReserved = new HashSet<>(reserved);
		HashMap<Char, Integer> plannedPulls = new HashMap<>();

		for (Char ch : pulls) {
			int dest = findPullDestination(ch, cell, width, height, originX, originY, remainingReserved);
			if (dest == -1 || dest == ch.pos) {
				// A char that cannot move keeps its own cell reserved against chars planned after
				// it.
				remainingReserved.add(ch.pos);
				continue;
			}

			remainingReserved.add(dest);
			plannedPulls.put(ch, dest);
		}

		return plannedPulls;
	}

	private static int findPullDestination(Char ch,
										   int cell,
										   int width,
										   int height,
										   int originX,
										   int originY,
										   HashSet<Integer> reserved) {
		int current = Dungeon.level.distance(ch.pos, cell);
		// -1 means there is no destination; a char already on the centre cell never moves.
		if (current <= 0) {
			return -1;
		}

		Ballistica path = new Ballistica(ch.pos, cell, 13);
		// Bosses only consider the first two steps of the path; for example, with path.dist 5 a
		// boss tries path cells 2 and 1, while other chars try 5 down to 1.
		int directStart = ch.properties().contains(Char.Property.BOSS) ? Math.min(2, path.dist) : path.dist;

		// Scanning from the far end of the path back toward the char picks the farthest landable
		// cell that is closer to the centre than the char is now.
		for (int d = directStart; d >= 1; d--) {
			int pathCell = path.path.get(d);
			if (Dungeon.level.distance(pathCell, cell) < current
					&& canLandAt(ch, pathCell, reserved)) {
				return pathCell;
			}
		}

		// If no path cell works, the 7x7 square around the centre is searched, skipping the map's
		// outer rows and columns. A candidate must be closer to the centre, within range of the
		// char, landable, and reachable along a straight line.
		int range = ch.properties().contains(Char.Property.BOSS) ? 2 : 6;
		int best = -1;
		float bestTerrain = Float.MAX_VALUE;
		int bestDist = current;

		for (int dy = -3; dy <= 3; dy++) {
			int y = originY + dy;
			if (y <= 0 || y >= height - 1) {
				continue;
			}

			for (int dx = -3; dx <= 3; dx++) {
				int x = originX + dx;
				if (x <= 0 || x >= width - 1) {
					continue;
				}

				int candidate = x + y * width;
				int candidateDist = Dungeon.level.distance(candidate, cell);
				if (candidateDist >= current) {
					continue;
				}
				if (Dungeon.level.distance(ch.pos, candidate) > range) {
					continue;
				}
				if (!canLandAt(ch, candidate, reserved)) {
					continue;
				}

				Ballistica line = new Ballistica(ch.pos, candidate, 13);
				// The line must stop on the candidate itself; an earlier collision means something
				// blocks the way.
				if (line.collisionPos != candidate) {
					continue;
				}

				float terrain = Dungeon.level.trueDistance(candidate, cell);
				// A lower grid distance wins, and on a tie the smaller trueDistance to the centre
				// wins. Because bestDist starts at current, only strictly closer cells can
				// qualify.
				if (candidateDist < bestDist || (candidateDist == bestDist && terrain < bestTerrain)) {
					best = candidate;
					bestDist = candidateDist;
					bestTerrain = terrain;
				}
			}
		}

		return best;
	}

	private static boolean canLandAt(Char ch, int cell, HashSet<Integer> reserved) {
		if (!Dungeon.level.insideMap(cell) || Dungeon.level.solid[cell]) {
			return false;
		}
		if (reserved.contains(cell)) {
			return false;
		}
		if (Dungeon.level.pit[cell] && !ch.flying) {
			return false;
		}
		if (Char.hasProp(ch, Char.Property.LARGE) && !Dungeon.level.openSpace[cell]) {
			return false;
		}
		// A flying char may land on any non-solid, unreserved cell inside the map; other chars
		// need a passable or avoid cell.
		return ch.flying || Dungeon.level.passable[cell] || Dungeon.level.avoid[cell];
	}

	private static void resolvePullImpact(Char ch, int cell, Object damageSource) {
		// A char that died before its animated pull finished is left where it is.
		if (!ch.isAlive()) {
			return;
		}

		// The position is set directly and occupyCell is then called for the new cell, before any
		// damage is dealt.
		ch.pos = cell;
		Dungeon.level.occupyCell(ch);

		if (ch.isActive()) {
			// Damage scales with depth; for example, at scalingDepth 10 it falls between 7 and 16.
			int dmg = Random.NormalIntRange(2 + (Dungeon.scalingDepth() / 2), Dungeon.scalingDepth() + 6);
			ch.damage(dmg, damageSource);
			// Paralysis is applied only if the char is still active after the hit.
			if (ch.isActive()) {
				Buff.prolong(ch, Paralysis.class, 2f);
			}

			if (ch.sprite != null && ch.sprite.parent != null && Dungeon.level.heroFOV[cell]) {
				CellEmitter.center(cell).burst(SparkParticle.FACTORY, 6);
			}
		}
	}
}
