/*
 * A timed terrain blob whose cells become impassable and flammable. lay adds husk through
 * AnacondaRules with a value of 40 per cell and sets the flags. Each evolve lowers each cell by 1
 * and re-applies the flags while the value stays positive; when a cell reaches zero, it restores
 * the terrain's own flags and redraws that tile. destroyAt clears one cell early. onBuildFlagMaps
 * re-applies the flags whenever the level rebuilds its flag maps. The static helpers all work on
 * the current level's single husk blob.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * 泥壳 Blob：覆盖的格子不可通行且可燃，每回合数值减一，
 * 归零后恢复原地形的标志并刷新地图。
 */
public class AnacondaHusk extends Blob {

	/** 将格子设为不可通行、可燃，并清除 avoid 标志。 */
	public static void apply(Level level, int p) {
		level.passable[p] = false;
		level.flamable[p] = true;
		level.avoid[p] = false;
	}

	public static boolean at(int p) {
		Level l = Dungeon.level;
		if (l == null) return false;
		Blob b = l.blobs.get(AnacondaHusk.class);
		return b != null && b.volume > 0 && b.cur != null && p >= 0 && p < b.cur.length && b.cur[p] > 0;
	}

	/** 移除该格的泥壳并恢复地形标志，成功时返回 true。 */
	public static boolean destroyAt(Level l, int p) {
		Blob b = l.blobs.get(AnacondaHusk.class);
		if (b == null || b.cur == null) return false;
		// The amount is read before destroyHusk, which may clear the cell, so volume can be
		// reduced by what was there.
		int amount = p >= 0 && p < b.cur.length ? b.cur[p] : 0;
		if (!AnacondaRules.destroyHusk(b.cur, p)) return false;
		if (b.off != null) b.off[p] = 0;
		b.volume = Math.max(0, b.volume - amount);
		restore(l, p);
		return true;
	}

	public static int valueAt(int p) {
		Level l = Dungeon.level;
		if (l == null) return 0;
		Blob b = l.blobs.get(AnacondaHusk.class);
		return b == null || b.cur == null || p < 0 || p >= b.cur.length ? 0 : Math.max(0, b.cur[p]);
	}

	/** 若该格仍有泥壳，重新施加其标志。 */
	public static void reapply(int p) {
		if (at(p)) apply(Dungeon.level, p);
	}

	public static void lay(int[] ps) {
		Level l = Dungeon.level;
		if (l == null) return;
		AnacondaHusk b = (AnacondaHusk) l.blobs.get(AnacondaHusk.class);
		if (b == null || b.cur == null) {
			b = Blob.seed(ps[0], 0, AnacondaHusk.class);
			GameScene.add(b);
		}
		// Volume grows by 40 for each cell counted by seedHusk; seeding 3 cells adds 120.
		b.volume += AnacondaRules.seedHusk(b.cur, ps, 40) * 40;
		for (int p : ps) {
			// Cell indices are split into x and y so the blob's area covers every laid cell.
			b.area.union(p % l.width(), p / l.width());
			apply(l, p);
		}
	}

	public static void restore(Level l, int c) {
		int f = Terrain.flags[l.map[c]];
		l.passable[c] = (f & Terrain.PASSABLE) != 0;
		l.flamable[c] = (f & Terrain.FLAMABLE) != 0;
		l.avoid[c] = (f & Terrain.AVOID) != 0;
	}

	@Override
	public void evolve() {
		Level l = Dungeon.level;
		for (int i = 0; i < cur.length; i++) {
			int now = cur[i];
			// A cell laid at 40 loses 1 per evolve and is restored on the pass where it goes from
			// 1 to 0.
			int next = now > 0 ? now - 1 : 0;
			off[i] = next; volume += next;
			// The flags are re-applied every turn while the husk lasts, so other code that resets
			// them does not free the cell.
			if (next > 0) apply(l, i);
			else if (now > 0) { restore(l, i); GameScene.updateMap(i); }
		}
	}

	@Override
	public void onBuildFlagMaps(Level level) {
		if (cur == null) return;
		// The loop stops at the shorter of the blob array and the level, so indices stay in range
		// for both.
		for (int i = 0; i < cur.length && i < level.length(); i++)
			if (cur[i] > 0) apply(level, i);
	}

	@Override
	public String tileDesc() {
		return Messages.get(this, "desc");
	}
}
