package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.AerialRoots;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.StranglerFigSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

// Immovable jungle mob. Once awake it grows aerial roots (the AerialRoots blob)
// toward its enemy, can attack anything standing on one of its own live roots,
// and reels targets hit at range one cell back along the root toward itself.
// Roots it no longer owns wither; out of sight for 10 turns its own roots
// wither tip inward. Drops Earthroot.Seed 1/3 of the time.
public class StranglerFig extends Mob {

	public boolean awake;
	private int growTimer;
	private int lostTurns;
	private boolean wakeBurst;

	// flood-fill scratch, reallocated when the level length changes - see growToward()
	private boolean[] passBuf = new boolean[0];
	private int[] distBuf = new int[0];
	
	{
		spriteClass = StranglerFigSprite.class;
		
		HT = 60; HP = 60;
		defenseSkill = 4;
		EXP = 7;
		maxLvl = 14;
		
		properties.add(Property.IMMOVABLE);
		
		mobDamageType = "BLUNT_TYPE";

		setElementalResistance("BLUNT_TYPE", 0.4f);
		setElementalResistance("PIERCE_TYPE", 0.2f);
		setElementalResistance("CHOP_TYPE", -0.25f);
		setElementalResistance("SLASH_TYPE", -0.2f);
		setElementalResistance("FIRE_ELEMENT", -1f);
		setElementalResistance("ICE_ELEMENT", -0.2f);
		setElementalResistance("ELECTRICITY_ELEMENT", 0.3f);
		setElementalResistance("CORROSION_ELEMENT", -0.4f);
		setElementalResistance("LIGHT_ELEMENT", 0.4f);
		setElementalResistance("DARK_ELEMENT", -0.2f);
		
		loot = Earthroot.Seed.class;
		lootChance = 1f / 3f;
		
		awake = false;
		growTimer = 0;
		lostTurns = 0;
		wakeBurst = false;
	}

	private void awaken() {
		awake = true;
		growTimer = 0;
		wakeBurst = true;
		if (sprite instanceof StranglerFigSprite) {
			((StranglerFigSprite) sprite).wake();
		}
	}

	// ---- AerialRoots bookkeeping ----

	private AerialRoots blob() {
		Blob b = Dungeon.level.blobs.get(AerialRoots.class);
		return (b instanceof AerialRoots) ? (AerialRoots) b : null;
	}

	// wake burst: up to two roots at once toward the enemy; the sound only
	// plays if the hero can see the fig or its enemy.
	private void burst() {
		wakeBurst = false;
		growTimer = 0;
		boolean grew = false;
		// Stops early if the enemy dies, for instance from being affected by a freshly grown root.
		for (int i = 0; i < 2 && enemy.isAlive(); i++) {
			if (growToward(enemy.pos)) grew = true;
		}
		if (grew && Dungeon.level != null
				&& (Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[enemy.pos])) {
			Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_fig_grow.mp3", 0.95f, Random.Float(0.94f, 1.04f));
		}
	}

	/** Grow one aerial-root cell toward the given target, from the fig itself
	 *  or from one of its live roots, following a flood-fill distance map of
	 *  the level (the target's own cell counts as passable).
	 *  Sources are ranked by lower distance to the target, then by lower
	 *  distance of the chosen next cell, then by higher root index.
	 *  @return true if a root was actually grown. */
	private boolean growToward(int target) {
		Level level = Dungeon.level;
		AerialRoots roots = blob();
		ArrayList<Integer> owned = myRoots();
		// clear dry roots first, then count the live ones against the cap of 10
		int live = 0;
		if (roots != null) {
			for (int p : owned) {
				if (AerialRoots.dryOf(roots.cur[p])) roots.remove(level, p);
			}
			for (int p : owned) if (roots.cur[p] > 0) live++;
		}
		if (live >= 10) return false;
		// the target already stands on one of our roots
		if (roots != null && roots.cur != null && roots.cur[target] > 0 && ownsRoot(target)) {
			return false;
		}

		int size = level.length();
		// The buffers are reused between calls and reallocated only when the level length changes.
		if (passBuf.length != size) {
			passBuf = new boolean[size];
			distBuf = new int[size];
		}
		for (int i = 0; i < size; i++) {
			passBuf[i] = level.passable[i]
					&& !level.solid[i]
					&& !level.pit[i];
		}
		// the target's tile is reachable even if occupied or impassable
		passBuf[target] = true;
		PathFinder.buildDistanceMap(target, passBuf);
		// PathFinder.distance is shared scratch - copy it before anything
		// else builds a map.
		System.arraycopy(PathFinder.distance, 0, distBuf, 0, size);
		int[] dist = distBuf;

		int bestNext = -1, bestFrom = -1, bestIdx = 0;
		int bestDist = Integer.MAX_VALUE, bestNextDist = Integer.MAX_VALUE;
		// from == -1 stands for the fig's own cell
		for (int from = -1; from < owned.size(); from++) {
			int fp, fromIdx;
			if (from < 0) {
				fp = pos;
				fromIdx = 0;
			} else {
				fp = owned.get(from);
				if (roots == null) continue;
				int cur = roots.cur[fp];
				if (cur <= 0) continue;
				fromIdx = AerialRoots.indexOf(cur);
				// roots at index 6 or more do not branch further
				if (fromIdx >= 6) continue;
			}
			int fd = dist[fp];
			// Roots unreachable from the target are skipped. The fig's own cell gets its distance
			// from its neighbours instead.
			if (fd == Integer.MAX_VALUE && fp != pos) continue;
			if (fp == pos) {
				// the fig's own cell is not passable; use its best neighbour + 1
				int m = Integer.MAX_VALUE;
				for (int n : PathFinder.NEIGHBOURS8) {
					int nb = pos + n;
					if (nb >= 0 && nb < size && dist[nb] < Integer.MAX_VALUE) {
						m = Math.min(m, dist[nb] + 1);
					}
				}
				if (m == Integer.MAX_VALUE) continue;
				fd = m;
			}
			// Only strictly farther sources are dropped, so sources at equal distance still reach
			// the tie-breaks below.
			if (fd > bestDist) continue;
			int step = -1, stepDist = Integer.MAX_VALUE;
			for (int d : PathFinder.NEIGHBOURS8) {
				int c = fp + d;
				if (c < 0 || c >= size) continue;
				// A step must be strictly closer to the target than its source. Among equal
				// candidates the first in NEIGHBOURS8 order wins, because stepDist only accepts
				// smaller values.
				if (c == pos || !passBuf[c]
						|| dist[c] >= fd
						|| dist[c] >= stepDist) continue;
				// No root grows onto a live root, whether this fig's or another's.
				if (roots != null && roots.cur != null && roots.cur[c] > 0) continue;
				Char occ = Actor.findChar(c);
				// Cells held by the fig's allies are skipped. Cells holding the enemy or any
				// non-allied char may be grown onto.
				if (occ != null && occ != enemy && occ.alignment == alignment) continue;
				stepDist = dist[c];
				step = c;
			}
			if (step != -1 && (fd < bestDist || fd == bestDist
					&& (stepDist < bestNextDist || stepDist == bestNextDist && fromIdx > bestIdx))) {
				bestDist = fd;
				bestNextDist = stepDist;
				bestIdx = fromIdx;
				bestNext = step;
				bestFrom = fp;
			}
		}
		if (bestNext == -1) return false;
		// New roots take the source's index plus one with the source as parent, so the fig's own
		// cell counts as index 0. Since sources of index 6 or more are skipped, roots carry
		// indices 1 to 6, which the 8-step walk in rootOwner always covers.
		AerialRoots.grow(level, bestNext, bestFrom, bestIdx + 1);
		// whoever stands on the fresh root is affected right away
		Char src = Actor.findChar(bestNext);
		if (src != null) AerialRoots.affectChar(src);
		return true;
	}

	private ArrayList<Integer> myRoots() {
		ArrayList<Integer> cells = new ArrayList<>();
		AerialRoots b = blob();
		// Returns an empty list when there is no blob or it holds no volume.
		if (b == null || b.cur == null || b.volume <= 0) return cells;
		int width = Dungeon.level.width();
		// Only the blob's area rectangle is scanned. For example, with width 32, x = 5 and y = 3
		// give cell 101.
		for (int y = b.area.top; y < b.area.bottom; y++) {
			for (int x = b.area.left; x < b.area.right; x++) {
				int p = x + y * width;
				if (b.cur[p] > 0 && ownsRoot(p)) cells.add(p);
			}
		}
		return cells;
	}

	/** Roots without an owning fig wither; already dry ones are removed. */
	private static void pruneOrphans(AerialRoots b) {
		if (b == null || b.cur == null || b.volume <= 0) return;
		Level level = Dungeon.level;
		int width = level.width();
		for (int y = b.area.top; y < b.area.bottom; y++) {
			for (int x = b.area.left; x < b.area.right; x++) {
				int p = x + y * width;
				if (b.cur[p] <= 0 || rootOwner(p) != -1) continue;
				if (AerialRoots.dryOf(b.cur[p])) b.remove(level, p);
				else b.wither(p);
			}
		}
	}

	/** Pulls a char standing on a live root one cell toward the root's
	 *  parent, then deals 2-4 damage. */
	private void reelIn(Char c) {
		// Immovable, large or flying chars are never pulled, and they take no reel damage either.
		if (Char.hasProp(c, Property.IMMOVABLE)
				|| Char.hasProp(c, Property.LARGE)
				|| c.flying) return;
		Level level = Dungeon.level;
		AerialRoots b = blob();
		int val = b == null || b.cur == null ? 0 : b.cur[c.pos];
		if (val <= 0 || AerialRoots.dryOf(val)) return;
		int d = AerialRoots.parentDirOf(val);
		if (d >= 8) return; // no parent direction: nothing to pull toward
		int dest = BufferUtils2.wrapCell(level, AerialRoots.DY[d], c.pos + AerialRoots.DX[d]);
		// never onto the fig itself nor into a blocked or occupied cell
		if (dest < 0 || dest >= level.length() || dest == pos
				|| !level.passable[dest] || level.solid[dest]
				|| Actor.findChar(dest) != null) return;
		// Taken before the move, because Dungeon.observe() below refreshes heroFOV when the hero
		// is pulled.
		boolean seen = level.heroFOV[c.pos] || level.heroFOV[dest];
		Actor.add(new Pushing(c, c.pos, dest));
		c.pos = dest;
		level.occupyCell(c);
		if (c == Dungeon.hero) {
			Dungeon.hero.interrupt();
			Dungeon.observe();
		}
		if (sprite instanceof StranglerFigSprite && seen) {
			((StranglerFigSprite) sprite).reelIn();
		}
		// A char that died during the move gets no message, sound or reel damage.
		if (!c.isAlive()) return;
		if (seen) {
			Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_fig_reel.mp3", 0.95f, Random.Float(0.95f, 1.05f));
			if (c == Dungeon.hero) {
				GLog.w(Messages.get(StranglerFig.class, "reel_hero"));
				PixelScene.shake(1f, 0.2f);
			} else {
				GLog.w(Messages.get(StranglerFig.class, "reel_other", c.name()));
			}
		}
		c.damage(Random.NormalIntRange(2, 4), this);
		// Reel damage is dealt here rather than through attack, so hero death is reported with
		// this fig as the cause.
		if (c == Dungeon.hero && !c.isAlive()) {
			Dungeon.fail(this);
			GLog.n(Messages.capitalize(Messages.get(Char.class, "kill", name())));
		}
	}

	private void removeAllRoots() {
		AerialRoots b = blob();
		if (b == null) return;
		for (int p : myRoots()) b.remove(Dungeon.level, p);
	}

	/** @return the cell of the fig that owns the root at {@code cell}, else -1.
	 *  Follows each root's parent direction toward lower indices, at most 8
	 *  steps, until a StranglerFig is found. */
	public static int rootOwner(int cell) {
		Level level = Dungeon.level;
		Blob b = level.blobs.get(AerialRoots.class);
		if (b == null || b.cur == null) return -1;
		for (int guard = 0; guard <= 7; guard++) {
			int val = b.cur[cell];
			if (val <= 0) return -1;
			int d = AerialRoots.parentDirOf(val);
			if (d >= 8) return -1;
			int next = BufferUtils2.wrapCell(level, AerialRoots.DY[d], cell + AerialRoots.DX[d]);
			if (next < 0 || next >= level.length()) return -1;
			Char occ = Actor.findChar(next);
			if (occ instanceof StranglerFig) return next;
			// the parent must be a live root with a strictly smaller index
			int nextVal = b.cur[next];
			if (nextVal <= 0) return -1;
			// Requiring a strictly smaller index stops the walk from looping between two roots
			// that point at each other.
			if (AerialRoots.indexOf(nextVal) >= AerialRoots.indexOf(val)) return -1;
			cell = next;
		}
		return -1;
	}

	public boolean ownsRoot(int cell) {
		// The owner cell is compared with pos, which never changes because the fig is immovable.
		return rootOwner(cell) == pos;
	}

	private boolean seesEnemy() {
		return enemy != null && enemy.isAlive()
				&& fieldOfView != null && enemy.pos < fieldOfView.length
				&& fieldOfView[enemy.pos];
	}

	/** Per-turn root handling: prune orphans, then burst, grow or wither
	 *  depending on whether the enemy is in sight. */
	private void tendRoots() {
		// Orphans are pruned every turn, whether or not the enemy is in sight.
		pruneOrphans(blob());
		if (seesEnemy()) {
			lostTurns = 0;
			if (wakeBurst) {
				burst();
			} else if (++growTimer >= 2) {
				growTimer = 0;
				// two roots within 4 tiles, one beyond
				int n = Dungeon.level.distance(pos, enemy.pos) > 4 ? 1 : 2;
				boolean grew = false;
				for (int i = 0; i < n && enemy.isAlive(); i++) {
					if (growToward(enemy.pos)) grew = true;
				}
				if (grew && (Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[enemy.pos])) {
					Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_fig_grow.mp3", 0.9f, Random.Float(0.95f, 1.05f));
				}
			}
		} else {
			// after 10 turns out of sight, roots start to wither
			lostTurns++;
			// lostTurns keeps counting, so from the 10th unseen turn on one root withers per turn
			// until the enemy is seen again.
			if (lostTurns >= 10) {
				witherStep();
			}
		}
	}

	/** Wither the live root with the highest index; if none is left alive,
	 *  remove all remaining roots. */
	private void witherStep() {
		AerialRoots b = blob();
		if (b == null) return;
		ArrayList<Integer> cells = myRoots();
		int tip = -1, maxIdx = -1;
		for (int p : cells) {
			// Dry roots are never picked as the tip. Once every remaining root is dry, all of them
			// are removed at once.
			if (AerialRoots.dryOf(b.cur[p])) continue;
			int idx = AerialRoots.indexOf(b.cur[p]);
			if (idx > maxIdx) { maxIdx = idx; tip = p; }
		}
		if (tip != -1) b.wither(tip);
		else for (int p : cells) b.remove(Dungeon.level, p);
	}

	@Override
	public boolean act() {
		// Waking before tendRoots lets the wake burst happen in this same turn.
		if (!awake && isAlive() && state != SLEEPING) {
			awaken();
		}
		if (awake && isAlive()) {
			tendRoots();
		}
		boolean first = super.act();
		// woken during this turn: burst right away if the enemy is in sight
		if (!awake && isAlive() && state != SLEEPING) {
			awaken();
			if (seesEnemy()) burst();
		}
		return first;
	}

	@Override
	public boolean attack(Char enemy, float dmgMulti, float dmgBonus, float accMulti) {
		// a hit at range on a target that did not move gets reeled in
		boolean farCast = enemy != null && !Dungeon.level.adjacent(pos, enemy.pos);
		int from = enemy != null ? enemy.pos : -1;
		boolean landed = super.attack(enemy, dmgMulti, dmgBonus, accMulti);
		if (landed && farCast && isAlive() && enemy.isAlive() && enemy.pos == from) {
			reelIn(enemy);
		}
		return landed;
	}

	@Override
	public int attackProc(Char enemy, int damage) {
		int a = super.attackProc(enemy, damage);
		// melee hits root the target in place
		if (Dungeon.level.adjacent(pos, enemy.pos) && enemy.isAlive()) {
			Buff.prolong(enemy, Roots.class, 1f);
		}
		return a;
	}

	@Override
	public boolean canAttack(Char enemy) {
		// At range the fig only attacks when awake, and only a target standing on a live root that
		// this fig owns.
		return Dungeon.level.adjacent(pos, enemy.pos)
				|| (awake && AerialRoots.aliveAt(enemy.pos) && ownsRoot(enemy.pos));
	}

	@Override
	public void damage(int dmg, Object src) {
		super.damage(dmg, src);
		// Only sets wakeBurst. The burst itself runs in a later tendRoots when the enemy is in
		// sight.
		if (isAlive() && !awake) {
			awaken();
		}
	}

	@Override
	public void die(Object cause) {
		// Roots go before super.die, while Actor.findChar still returns this fig at pos, which
		// rootOwner needs in order to match them to it.
		removeAllRoots();
		super.die(cause);
	}

	// never moves
	@Override
	public boolean getCloser(int target) {
		return false;
	}

	@Override
	public boolean getFurther(int target) {
		return false;
	}

	@Override
	public int damageRoll() {
		// ranged hits through roots are slightly weaker
		return enemy != null && !Dungeon.level.adjacent(pos, enemy.pos)
				? Random.NormalIntRange(3, 7)
				: Random.NormalIntRange(3, 8);
	}

	@Override
	public int attackSkill(Char target) {
		return 14;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 4);
	}
	
	private static final String AWAKE = "awake";
	private static final String GROW_TIMER = "grow_timer";
	private static final String LOST_TURNS = "lost_turns";
	private static final String WAKE_BURST = "wake_burst";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(AWAKE, awake);
		bundle.put(GROW_TIMER, growTimer);
		bundle.put(LOST_TURNS, lostTurns);
		bundle.put(WAKE_BURST, wakeBurst);
	}
	
	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// The keys and types must match storeInBundle. A missing key reads as false or 0.
		awake = bundle.getBoolean(AWAKE);
		growTimer = bundle.getInt(GROW_TIMER);
		lostTurns = bundle.getInt(LOST_TURNS);
		wakeBurst = bundle.getBoolean(WAKE_BURST);
	}
}
