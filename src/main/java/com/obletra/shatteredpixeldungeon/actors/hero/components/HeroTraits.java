package com.obletra.shatteredpixeldungeon.actors.hero.components;

import com.obletra.shatteredpixeldungeon.SaveAliases;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/** 持有并（反）序列化英雄的"特质"状态（{@link Trait}）的组件，
 * 抽取计数记录在 {@link TraitPool.Usage} 中。 */
public final class HeroTraits {

    private final ArrayList<Trait> traits = new ArrayList<>();

	public int pendingTraitPicks = 0;
	public boolean robustStrGranted = false;

    private final ArrayList<String> traitOffer = new ArrayList<>();
	private TraitPool.Usage traitUsage = new TraitPool.Usage();

	/** 当前激活的 {@link Trait} 列表（共享引用）。 */
    public ArrayList<Trait> items() {
        return traits;
    }

	/**
	 * 当前提供给玩家选择的特质 ID 列表（共享引用）。
	 */
	public ArrayList<String> offer() {
		return traitOffer;
	}

	/**
	 * Loads the trait collection, offer id list and the pick usage tracker from
	 * a save bundle, and moves any {@code Trait} items found in the bag into
	 * {@link #items()} (skipping classes already present).
	 *
	 * @return the deserialized {@link TraitPool.Usage} tracker.
	 */
	public TraitPool.Usage restoreFromBundle(Bundle bundle, Bag bag) {
		// Cleared first so loading a save never merges with traits already held.
		traits.clear();
		if (bundle.contains("hero_traits")) {
			for (Bundlable b : bundle.getCollection("hero_traits")) {
				if (b instanceof Trait) traits.add((Trait) b);
			}
		}
		pendingTraitPicks = bundle.getInt("pending_trait_picks");
		robustStrGranted = bundle.getBoolean("robust_str_granted");

		traitOffer.clear();
		if (bundle.contains("trait_offer")) {
			// The saved offer is a String array, the same form storeInBundle writes.
			String[] ids = bundle.getStringArray("trait_offer");
			if (ids != null) for (String id : ids) {
				// The "@tag_select" sentinel is kept as-is instead of being
				// resolved through SaveAliases.
				if (id != null) traitOffer.add("@tag_select".equals(id)
						? id : SaveAliases.resolveAlias(id));
			}
		}
		// A fresh tracker is made before restore so pick counts from an earlier save cannot carry
		// over.
		traitUsage = new TraitPool.Usage();
		traitUsage.restore(bundle);

		if (bag != null) {
			// Trait items are gathered into a separate list first, because removing from bag.items
			// while iterating it would throw ConcurrentModificationException.
			ArrayList<Item> legacy = new ArrayList<>();
			for (Item it : bag.items) {
				if (it instanceof Trait) legacy.add(it);
			}
			outer:
			for (Item it : legacy) {
				// Every Trait item leaves the bag, even one that is then discarded as a duplicate.
				bag.items.remove(it);
				for (Trait t : traits) {
					// Duplicates are matched by exact class. Since traits grows inside this loop,
					// two bag items of one class also keep only the first.
					if (t.getClass().equals(it.getClass())) continue outer;
				}
				traits.add((Trait) it);
			}
		}
    	return traitUsage;
    }

	/**
	 * Serializes the trait collection, flag fields and offer ids into a
	 * save bundle.
	 *
	 * @param pending    the pending trait-pick count to store.
	 * @param robustFlag whether {@code Robust STR} has been granted.
	 * @param usage      optional {@code TraitPool.Usage} to serialize in
	 *                   place of the cached one; {@code null} keeps the cached one.
	 */
	public void storeInBundle(Bundle bundle, int pending, boolean robustFlag, TraitPool.Usage usage) {
		// The passed values also overwrite the cached fields, so the component afterwards holds
		// exactly what was saved.
		pendingTraitPicks = pending;
		robustStrGranted = robustFlag;

		if (usage != null) traitUsage = usage;
		bundle.put("hero_traits", traits);
		bundle.put("pending_trait_picks", pendingTraitPicks);
		bundle.put("robust_str_granted", robustStrGranted);
		bundle.put("trait_offer", traitOffer.toArray(new String[0]));
		traitUsage.store(bundle);
	}

	/** Current {@link TraitPool.Usage} pick counters. */
	public TraitPool.Usage usage() {
		return traitUsage;
	}
}
