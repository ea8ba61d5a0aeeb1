/*
 * Raises the hero's evasion while any of the eight cells around the hero is a wall. isNearWall
 * scans those neighbours. contributeStats adds a 1.35 evasion multiplier to the accumulator when
 * the trait is active and that check passes.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.watabou.utils.PathFinder;

public class WallRunnerTrait extends Trait implements StatProvider {
	/**
	 * Returns false for a null hero or level, skips neighbours outside the map, counts diagonals,
	 * and stops at the first WALL, WALL_DECO or solid cell.
	 */
	public static boolean isNearWall(Hero hero) {
		if (hero == null || Dungeon.level == null) return false;
		for (var offset : PathFinder.NEIGHBOURS8) {
			var cell = hero.pos + offset;
			if (!Dungeon.level.insideMap(cell)) continue;
			var tile = Dungeon.level.map[cell];
			if (tile == Terrain.WALL || tile == Terrain.WALL_DECO || Dungeon.level.solid[cell]) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void contributeStats(Char subject, StatType stat, StatAccumulator acc) {
		// Only evasion requests for an active trait held by a Hero get a contribution; for other
		// stats and subjects the accumulator is left untouched.
		if (stat != StatType.EVASION || !isActive() || !(subject instanceof Hero hero)) return;
		if (Dungeon.level == null || !isNearWall(hero)) return;

		acc.addMultiplier(this, "WallRunner", 1.35f);
	}

	@Override
	public final int hookPriority() { return GameHookDefaults.getDefaultValue(this); }

	@Override
	public int icon() { return 2; }

}
