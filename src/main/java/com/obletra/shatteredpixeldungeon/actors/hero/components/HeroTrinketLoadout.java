/*
 * Holds the equipped trinkets and a count of extra unlocked slots on top of a base of three, with
 * the total capped at five. Loading dedupes the saved trinkets, sends the dropped copies to the
 * bag, reactivates the kept ones on the hero and infers the unlock count. Saving writes the list
 * and a count supplied by the caller, and that count also overwrites the stored field.
 */
package com.obletra.shatteredpixeldungeon.actors.hero.components;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/** 管理英雄"佩戴的饰品"——{@link EquipTrinket} 实例及其槽位解锁状态。 */
public final class HeroTrinketLoadout {

	private final ArrayList<EquipTrinket> equipped = new ArrayList<>();

	private int slotsUnlocked = 0;

	/**
	 * Runs EquipTrinket.dedupe over the raw list on every call, while items() hands out the list
	 * itself.
	 */
	public ArrayList<EquipTrinket> activeTrinkets() {
		return EquipTrinket.dedupe(equipped);
	}

	/**
	 * 当前已装备饰品的实时列表（共享引用）。
	 */
	public ArrayList<EquipTrinket> items() {
		return equipped;
	}

	/**
	 * 从存档包中加载已装备的饰品列表（去重）与槽位解锁计数，
	 * 并对已装备的饰品调用 {@code activate()}。
	 *
	 * @param hero 英雄，用于激活已装备的饰品；可为 null
	 * @param bag  可选行囊——去重后未装备的饰品会被放回其中
	 * @return 恢复后的解锁槽位数
	 */
	public int restoreFromBundle(Bundle bundle, Hero hero, Bag bag) {
		equipped.clear();

		if (bundle.contains("equipped_trinkets")) {
			ArrayList<EquipTrinket> loadedTrinkets = new ArrayList<>();
			for (Bundlable b : bundle.getCollection("equipped_trinkets")) {
				if (b instanceof EquipTrinket) {
					loadedTrinkets.add((EquipTrinket) b);
				}
			}
			ArrayList<EquipTrinket> dedupedTrinkets = EquipTrinket.dedupe(loadedTrinkets);
			equipped.addAll(dedupedTrinkets);
			if (bag != null) {
				for (EquipTrinket trinket : loadedTrinkets) {
					// Any loaded trinket that dedupe left out goes into the bag, so a duplicate is
					// kept instead of lost.
					if (!equipped.contains(trinket)) {
						bag.items.add(trinket);
					}
				}
			}
			// 重新激活已装备的饰品，以恢复其运行时效果。
			if (hero != null) {
				for (EquipTrinket trinket : equipped) trinket.activate(hero);
			}
		}

		// 解锁计数至少要容纳超出基础 3 个槽位的已装备饰品。
		int legacyInferred = Math.max(bundle.getInt("trinket_slots_unlocked"), equipped.size() - 3);
		setSlotsUnlocked(legacyInferred);
    	return slotsUnlocked;
	}

	/**
	 * 设置解锁槽位数。
	 *
	 * @param unlocked 解锁槽位数；钳制到 [0, 2]（总槽位上限为 5）。
	 */
	public void setSlotsUnlocked(int unlocked) {
		slotsUnlocked = Math.max(0, Math.min(2, unlocked));
	}

	/** 有效饰品槽位上限：基础 3 个加上已解锁槽位，最多 5 个。 */
	public int slotCap() {
		return Math.min(5, Math.max(0, slotsUnlocked) + 3);
	}

	/** 当前的解锁槽位计数。 */
	public int slotsUnlocked() {
		return slotsUnlocked;
	}

	/**
	 * 将已装备的饰品列表与解锁槽位计数序列化到存档包中。
	 *
	 * @param slotsUnlockedMirror 要保存的解锁槽位数
	 */
	public void storeInBundle(Bundle bundle, int slotsUnlockedMirror) {
		slotsUnlocked = slotsUnlockedMirror;
		bundle.put("equipped_trinkets", equipped);
		bundle.put("trinket_slots_unlocked", slotsUnlocked);
	}

	/**
	 * 解锁下一个饰品槽位。槽位上限已达 5 时返回 {@code false}，
	 * 否则解锁并返回 {@code true}。
	 */
	public boolean unlockSlot() {
		// With the count at 2 the cap is already 5 and nothing changes. Otherwise the count rises
		// by one; for example, going from 1 to 2 lifts the cap from 4 to 5.
		if (slotCap() >= 5) return false;
		slotsUnlocked++;
    	return true;
	}
}
