/*
 * Keeps the hero's relics in one list that callers share by reference. It reloads the list from
 * the "relics" bundle key, keeping only Relic entries, and writes it back under the same key. It
 * also offers an array copy that retries when the list changes mid-copy.
 */
package com.obletra.shatteredpixeldungeon.actors.hero.components;

import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/** 持有并（反）序列化英雄的"遗物"列表（{@link Relic}）的组件。 */
public final class HeroRelics {

	private static final Relic[] NONE = new Relic[0];

	private final ArrayList<Relic> relics = new ArrayList<>();

	/** 活动的"遗物"列表，返回共享引用。 */
	public ArrayList<Relic> items() {
		return relics;
	}

	/** 从持久化存档中重载列表，只保留其中的 {@link Relic} 实例。 */
	public void restoreFromBundle(Bundle bundle) {
		relics.clear();

		if (bundle.contains("relics")) {
			for (Bundlable b : bundle.getCollection("relics")) {
				if (b instanceof Relic) {
					relics.add((Relic) b);
				}
			}
		}
	}

	/** 遗物的数组快照。复制时若遇到 {@link ConcurrentModificationException} 则最多尝试 3 次，仍失败时返回空数组。 */
	public Relic[] snapshot() {
		for (int attempts = 0; attempts < 3; attempts++) {
			try {
				return relics.toArray(NONE);
			} catch (ConcurrentModificationException ignored) {
				// 列表被并发修改——重试即可。
			}
		}
		// After three failed copies the shared empty array is returned, so callers see no relics
		// instead of an exception.
		return NONE;
	}

	/**
	 * 将"遗物"列表序列化到存档的持久化 Bundle 中。
	 */
	public void storeInBundle(Bundle bundle) {
		bundle.put("relics", relics);
	}
}
