package com.obletra.shatteredpixeldungeon.items.relics;

import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Registry of relic classes and the pedestal pools they appear in.
 */
public final class RelicPool {

	/** Relic classes by pool name. */
	private static final LinkedHashMap<String, ArrayList<Class<? extends Relic>>>
			POOLS = new LinkedHashMap<>();
	/**
	 * Every registered class, pooled or not, each listed once.
	 */
	private static final ArrayList<Class<? extends Relic>> ALL = new ArrayList<>();

	static {
		register("attic", AnnotatedGlasses.class);
		register("attic", Bookmark.class);
		register("attic", Inkwell.class);
		register("attic", HunterWhistle.class);
		register("attic", SkinningKnife.class);
		register("attic", WolfFangBadge.class);
		register("attic", GoldThimble.class);
		register("attic", PatchSatchel.class);
		register("attic", Spool.class);
		register("attic", Mortar.class);
		register("attic", TestTubeRack.class);
		register("attic", ApothecaryGlove.class);
		// Listed in all() but in no pool, so pick() never offers it.
		registerUnpooled(PlainWhistle.class);
	}

	/** All registered relics, pooled or not, in registration order. */
	public static List<Class<? extends Relic>> all() {
		// A read-only view, so callers cannot change the registry.
		return Collections.unmodifiableList(ALL);
	}

	/** Same as {@link #all()}. */
	public static List<Class<? extends Relic>> allIncludingSpecial() {
		return all();
	}

	/** Pick up to {@code count} unique relics from one pedestal pool. */
	public static ArrayList<Class<? extends Relic>> pick(
			String poolId,
			int count,
			Collection<Class<? extends Relic>> excluded) {
		ArrayList<Class<? extends Relic>> candidates = new ArrayList<>();
		for (Class<? extends Relic> cls : pool(poolId)) {
			// A null exclusion set excludes nothing.
			if (excluded == null || !excluded.contains(cls)) candidates.add(cls);
		}

		ArrayList<Class<? extends Relic>> picked = new ArrayList<>();
		while (picked.size() < count && !candidates.isEmpty()) {
			// Removing the candidate prevents repeats. Fewer than count come back when candidates
			// run out, and none when count is zero or less.
			picked.add(candidates.remove(Random.Int(candidates.size())));
		}
		return picked;
	}

	/** Relic classes available at one themed pedestal. */
	public static List<Class<? extends Relic>> pool(String poolId) {
		ArrayList<Class<? extends Relic>> pool = POOLS.get(poolId);
		// An unknown pool id gives an empty list, so pick() returns nothing for it.
		return pool == null
				? Collections.<Class<? extends Relic>>emptyList()
				: Collections.unmodifiableList(pool);
	}

	public static boolean pooled(Class<? extends Relic> cls) {
		for (ArrayList<Class<? extends Relic>> pool : POOLS.values()) {
			if (pool.contains(cls)) return true;
		}
		return false;
	}

	/** Register a relic that can appear in the given pedestal pool. */
	public static void register(String poolId, Class<? extends Relic> cls) {
		ArrayList<Class<? extends Relic>> pool = POOLS.get(poolId);
		if (pool == null) {
			pool = new ArrayList<>();
			POOLS.put(poolId, pool);
		}
		// Registering twice is ignored. A class may sit in several pools but appears once in ALL.
		if (!pool.contains(cls)) pool.add(cls);
		if (!ALL.contains(cls)) ALL.add(cls);
	}

	/** Register a relic that is deliberately not pedestal-pooled. */
	public static void registerUnpooled(Class<? extends Relic> cls) {
		if (!ALL.contains(cls)) ALL.add(cls);
	}
}
