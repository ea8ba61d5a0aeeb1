/*
 * Widens the hero's sight by one cell while equipped, then strips the extra ring back so that it
 * only shows the directions where visible hostile characters stand. postProcessHeroFOV builds a
 * base field of view without the bonus and passes it to applyFrontierAndNotify. That method picks
 * hostiles seen only through the bonus, clears every other extra cell outside their direction
 * cones, and plays an effect for characters that are newly revealed. revealedFrontierIds carries
 * those characters from one pass to the next and is reset when the level changes; onCharMove
 * forces a fresh observe so the pruning keeps up with moving enemies.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.ShortTelescopeFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.ShortTelescopeRaster;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.ShadowCaster;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

import java.util.ArrayList;
import java.util.HashSet;

public class ShortTelescope extends StaticTrinket implements MovementHook {

	{
		image = 3;
	}

	/**
	 * One direction seen from the hero: angle in radians from atan2 of the cell offset, half of
	 * its angular width, and the first cell that opened it.
	 */
	public static final class DirCone {
		final double angle;
		final double halfSpan;
		final int cell;

		public DirCone(double angle, double halfSpan, int cell) {
			this.angle = angle;
			this.halfSpan = halfSpan;
			this.cell = cell;
		}

	}

	/**
	 * Walks the wave in order and skips cells outside [0, n) and the hero's own cell. A cell
	 * starts a new cone only if no earlier cone lies within its angle tolerance, so earlier cells
	 * win and later cells in the same direction are dropped.
	 */
	private static ArrayList<DirCone> collectCones(int hx, int hy, int w, int n, int[] wave) {
		ArrayList<DirCone> cones = new ArrayList<>();
		if (wave == null) {
			return cones;
		}
		for (int c : wave) {
			if (c < 0 || c >= n) {
				continue;
			}
			int tx = c % w;
			int ty = c / w;
			if (tx == hx && ty == hy) {
				continue;
			}
			double ang = Math.atan2(ty - hy, tx - hx);
			// 每格 16 像素
			double distPx = Math.hypot(tx - hx, ty - hy) * 16.0;
			double span = ShortTelescopeRaster.halfSpanRad(distPx);
			boolean dup = false;
			for (DirCone d : cones) {
				double dif = Math.abs(wrapAngle(ang - d.angle));
				// The tolerance uses the wider of the two spans plus 5%, so a narrow far cone and
				// a wide near cone in about the same direction still merge.
				double th = Math.max(span, d.halfSpan) * 1.05;
				if (dif <= th) {
					dup = true;
					break;
				}
			}
			if (!dup) {
				cones.add(new DirCone(ang, span, c));
			}
		}
		return cones;
	}

	/** 按方向锥去重，每个锥只保留一个格子（复用 {@link ShortTelescopeRaster} 的 halfSpan）。 */
	public static int[] dedupeWaveCells(int hx, int hy, int w, int n, int[] wave) {
		ArrayList<DirCone> list = collectCones(hx, hy, w, n, wave);
		int[] out = new int[list.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.get(i).cell;
		}
		return out;
	}

	// 额外视野中只保留落在目标方向锥内的格子
	public static int[] filterExtraFrontier(
			int hx, int hy, int w, int h, boolean[] fov, boolean[] base, int[] wave) {
		// Mismatched or missing arrays leave fov untouched and return no cones; n also guards
		// against fov being shorter than the grid.
		if (fov == null || base == null || fov.length != base.length) {
			return new int[0];
		}
		int n = Math.min(w * h, fov.length);
		ArrayList<DirCone> cones = collectCones(hx, hy, w, n, wave);
		for (int i = 0; i < n; i++) {
			// Only extra cells are judged, meaning those visible now but absent from the base
			// view; base cells are never cleared.
			if (!fov[i] || base[i]) {
				continue;
			}
			if (cones.isEmpty()) {
				// With no target directions, every extra cell is hidden, so the bonus reveals
				// nothing.
				fov[i] = false;
				continue;
			}
			int tx = i % w;
			int ty = i / w;
			if (tx == hx && ty == hy) {
				continue;
			}
			double ang = Math.atan2(ty - hy, tx - hx);
			boolean keep = false;
			for (DirCone d : cones) {
				double dif = Math.abs(wrapAngle(ang - d.angle));
				// A cone's own cell sits at angle difference 0, so it always stays visible; the
				// 0.02 rad margin keeps cells right on the edge.
				double th = d.halfSpan + 0.02;
				if (dif <= th) {
					keep = true;
					break;
				}
			}
			if (!keep) {
				fov[i] = false;
			}
		}
		int[] out = new int[cones.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = cones.get(i).cell;
		}
		return out;
	}

	/**
	 * Maps any angle into [-π, π): for 3π/2, t = 5π/2 mod 2π = π/2, which returns -π/2.
	 */
	private static double wrapAngle(double a) {
		double t = a + Math.PI;
		t = t % (2 * Math.PI);
		if (t < 0) {
			t += 2 * Math.PI;
		}
		return t - Math.PI;
	}

	/**
	 * Level the frontier set belongs to, compared by reference so ids from an old level are not
	 * treated as already seen.
	 */
	private transient Object observedLevel;

	/**
	 * Ids of hostiles in the extra view after the last completed pass; only characters missing
	 * from it count as newcomers for the effect.
	 */
	private final transient HashSet<Integer> revealedFrontierIds = new HashSet<>();

	/** 仅基态视线，与 {@link ShadowCaster} 一致；{@link #revealedFrontierIds} 与 {@link GameScene#updateFog} 配合刷新怪可见性 */
	private transient boolean[] shortTelescopeBaseFov = new boolean[0];

	@Override
	public boolean isBonusViewDistanceOnly() {
		return true;
	}

	@Override
	public void activate(Char ch) {
		revealedFrontierIds.clear();
		observedLevel = Dungeon.level;
		// Only the current hero on a live scene triggers an immediate observe and fog refresh, so
		// the bonus shows without waiting for the next move.
		if (ch instanceof Hero && Dungeon.hero == ch && Dungeon.level != null && GameScene.scene != null) {
			Dungeon.observe();
			GameScene.updateFog();
		}
	}

	public void applyFrontierAndNotify(
			Hero hero, int hx, int hy, int fw, int fh, boolean[] fov, boolean[] base, int viewDist) {
		if (Dungeon.level != observedLevel) {
			revealedFrontierIds.clear();
			observedLevel = Dungeon.level;
		}
		ArrayList<Char> pick = new ArrayList<>();
		for (Char ch : Actor.chars()) {
			// Hidden characters are skipped, so they neither open a cone nor count as revealed.
			if (ch == hero || !ch.isAlive() || ch.invisible != 0) {
				continue;
			}
			if (!EquipTrinket.isHostileTarget(ch)) {
				continue;
			}
			// A hostile qualifies only when its cell is visible now but not in the base view; the
			// bounds check keeps both arrays safe to index.
			if (ch.pos >= 0 && ch.pos < fov.length && fov[ch.pos] && !base[ch.pos]) {
				pick.add(ch);
			}
		}
		int[] wave = new int[pick.size()];
		HashSet<Integer> inFrontier = new HashSet<>();
		ArrayList<Integer> newcomerCells = new ArrayList<>();
		for (int i = 0; i < pick.size(); i++) {
			Char ch = pick.get(i);
			wave[i] = ch.pos;
			inFrontier.add(ch.id());
			if (!revealedFrontierIds.contains(ch.id())) {
				newcomerCells.add(ch.pos);
			}
		}

		// Prunes fov in place; the returned cone cells are not needed here.
		filterExtraFrontier(hx, hy, fw, fh, fov, base, wave);

		// Without a scene the set is left as it was, so these characters still count as newcomers
		// on a later pass.
		if (GameScene.scene == null) {
			return;
		}

		// Replaced rather than merged, so a character that leaves the frontier and comes back
		// plays the effect again.
		revealedFrontierIds.clear();
		revealedFrontierIds.addAll(inFrontier);

		if (!newcomerCells.isEmpty()) {
			int[] source = new int[newcomerCells.size()];
			for (int i = 0; i < source.length; i++) {
				source[i] = newcomerCells.get(i);
			}
			int[] deduped = dedupeWaveCells(hx, hy, fw, fov.length, source);
			if (deduped.length > 0) {
				ShortTelescopeFX.show(hero, viewDist, deduped);
			}
		}
	}

	@Override
	public int modifyViewDistance(Hero hero, int d) {
		return isEquipped(hero) ? d + 1 : d;
	}

	@Override
	public void postProcessHeroFOV(Hero hero, boolean[] curFov, boolean[] losFov, int fov, int vr, int fw, int fh) {
		if (hero == null || Dungeon.level == null || losFov == null || fov < 1 || !isEquipped(hero)) {
			return;
		}
		int width = Dungeon.level.width();
		int height = Dungeon.level.height();
		int xCenter = hero.pos % width;
		int yCenter = hero.pos / width;
		// The buffer is reallocated only when the map size changes.
		if (shortTelescopeBaseFov.length != curFov.length) {
			shortTelescopeBaseFov = new boolean[curFov.length];
		}
		ShadowCaster.castShadow(xCenter, yCenter, width, shortTelescopeBaseFov, losFov, fov);
		// The disc radius is capped at 20, and a vr of 1 or less skips it.
		int maxRef = (vr > 1) ? Math.min(vr, 20) : 0;
		if (maxRef > 1) {
			// 在可发现的格子上补齐半径 maxRef 的圆形区域
			int left, right;
			int width2 = width;
			int[][] rounding = ShadowCaster.rounding;
			int discRangeFov = maxRef;
			for (int y = Math.max(0, yCenter - maxRef); y <= Math.min(height - 1, yCenter + maxRef); y++) {
				int row = y * width2;
				int dy = Math.abs(yCenter - y);
				int curr = rounding[discRangeFov][dy];
				if (curr >= dy) {
					right = discRangeFov;
					while (rounding[discRangeFov][right] < rounding[discRangeFov][dy]) {
						right--;
					}
				} else {
					right = curr;
				}
				left = xCenter - right;
				// Mirrors the left offset around the hero, so the span runs from xCenter - right
				// to xCenter + right before both ends are clamped to the map.
				right = Math.min(width2 - 1, xCenter + (xCenter - left));
				left = Math.max(0, left);
				int cell = row + left;
				for (int x = left; x <= right; ++x, ++cell) {
					if (Dungeon.level.discoverable[cell]) {
						shortTelescopeBaseFov[cell] = true;
					}
				}
			}
		}
		// The int fov is the radius that castShadow used for the base, and it is also passed as
		// the effect's view distance.
		applyFrontierAndNotify(hero, xCenter, yCenter, width, height, curFov, shortTelescopeBaseFov, fov);
	}

	@Override
	public void onCharMove(Char character, int fromPos, int toPos) {
		Hero hero = Dungeon.hero;
		if (hero == null || Dungeon.level == null || character == null || character == hero || !character.isAlive()) {
			return;
		}
		if (GameScene.scene == null || !isEquipped(hero)) {
			return;
		}
		if (!EquipTrinket.isHostileTarget(character)) {
			return;
		}
		// 敌人移动到附近，或其仍在前沿集合中时，刷新迷雾
		int near = Math.max(hero.viewDistance, 8) + 4;
		int d = Math.min(Dungeon.level.distance(hero.pos, toPos), Dungeon.level.distance(hero.pos, fromPos));
		// Either end of the move counts, and so does being in the frontier set, so a tracked enemy
		// that walks away still gets its cells pruned.
		if (d <= near || revealedFrontierIds.contains(character.id())) {
			Dungeon.observe();
			GameScene.updateFog();
		}
	}

	@Override
	public void onDetach() {
		// After detaching, a fresh observe drops the bonus cells from the fog.
		super.onDetach();
		revealedFrontierIds.clear();
		observedLevel = null;
		if (Dungeon.hero != null && Dungeon.level != null) {
			Dungeon.observe();
			GameScene.updateFog();
		}
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}
}
