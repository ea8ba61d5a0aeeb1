/*
 * Supplies the reward table for a forest ranger NPC. A static initialiser registers six entries
 * into one shared RewardPool, each with weight 1.0 and a factory, and some are tagged with a
 * theme. roll maps a flavour number to a theme through themeOf and asks the pool for at most one
 * entry per category. It then runs each chosen entry's factory and wraps the results as Offer
 * pairs. The two throwing-weapon factories go through throwingReward, so both thrown rewards
 * arrive in the same prepared state.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.ForestWhistle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.rings.CrystalRings;
import com.obletra.shatteredpixeldungeon.items.traits.WildHarvestTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WoodlandStrideTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger.MycotoxinKnife;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger.ThornJavelin;
import com.obletra.shatteredpixeldungeon.mechanics.rewards.RewardCategory;
import com.obletra.shatteredpixeldungeon.mechanics.rewards.RewardContext;
import com.obletra.shatteredpixeldungeon.mechanics.rewards.RewardEntry;
import com.obletra.shatteredpixeldungeon.mechanics.rewards.RewardPool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ForestRangerRewards {

	public static final RewardPool POOL = new RewardPool();

	static {
		// The theme strings given to biasTheme can only match a context if they are spelled
		// exactly as themeOf returns them, which is how a flavour number reaches these entries.
		POOL.register(RewardEntry.trait("woodland_stride", WoodlandStrideTrait.class, 1.0f).biasTheme("mushroom", 1.5f));
		POOL.register(RewardEntry.trait("wild_harvest", WildHarvestTrait.class, 1.0f).biasTheme("dandelion", 1.5f));
		POOL.register(RewardEntry.throwingWeapon("mycotoxin_knife", 1.0f, ForestRangerRewards::mycotoxinKnifeReward).biasTheme("mushroom", 1.5f));
		POOL.register(RewardEntry.throwingWeapon("thorn_javelin", 1.0f, ForestRangerRewards::thornJavelinReward));
		POOL.register(RewardEntry.item("crystal_ring", 1.0f, ForestRangerRewards::crystalRingReward));
		POOL.register(RewardEntry.item("forest_whistle", 1.0f, ForestRangerRewards::forestWhistleReward).biasTheme("moles", 1.5f));
	}

	public static Item crystalRingReward(RewardContext context) {
		return CrystalRings.create();
	}

	public static Item forestWhistleReward(RewardContext context) {
		return new ForestWhistle();
	}

	public static Item thornJavelinReward(RewardContext context) {
		return throwingReward(new ThornJavelin());
	}

	public static Item mycotoxinKnifeReward(RewardContext context) {
		return throwingReward(new MycotoxinKnife());
	}

	/**
	 * Items are created only at roll time, so each call yields fresh instances. An entry whose
	 * factory returns null is dropped, so the list can hold fewer offers than the map, and its
	 * order follows the map's iteration order.
	 */
	public static ArrayList<Offer> roll(Hero hero, int flavourType) {
		RewardContext context = new RewardContext(hero, themeOf(flavourType));
		LinkedHashMap<RewardCategory, RewardEntry> offers = POOL.drawOffer(context);
		ArrayList<Offer> results = new ArrayList<>();
		for (Map.Entry<RewardCategory, RewardEntry> entry : offers.entrySet()) {
			Item item = entry.getValue().create(context);
			if (item != null) {
				results.add(new Offer(entry.getKey(), item));
			}
		}
		return results;
	}

	/**
	 * Any other flavour, including 0, gives a null theme, so the context is built without one.
	 */
	public static String themeOf(int flavourType) {
		switch (flavourType) {
			case 1:
				return "mushroom";
			case 2:
				return "moles";
			case 3:
				return "dandelion";
			default:
				return null;
		}
	}

	/**
	 * Changes and returns the same instance, and the generic type keeps the concrete weapon class
	 * for callers. The result is a stack of 3 at level 1, not cursed.
	 */
	public static <T extends MissileWeapon> T throwingReward(T weapon) {
		weapon.quantity(3);
		weapon.level(1);
		weapon.cursed = false;
		weapon.identify(false);
		return weapon;
	}

	public static class Offer {
		public final RewardCategory category;
		public final Item item;

		public Offer(RewardCategory category, Item item) {
			this.category = category;
			this.item = item;
		}
	}
}
