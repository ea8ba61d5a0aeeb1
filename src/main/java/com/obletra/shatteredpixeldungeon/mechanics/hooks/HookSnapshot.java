/*
 * Builds an immutable cache entry that sorts a list of game hooks into per-interface lists and
 * records a fingerprint of the hero and current level: buff count, inventory counts, equipped item
 * references, trait active flags, weapon aux hashes and level collection sizes. Later, callers
 * pass the live hero, level, time and epoch to matches or matchesFrameFast, and a false result
 * means the snapshot is stale and the hook lists should be rebuilt. Every read of live state
 * catches index, concurrent-modification and null exceptions. During construction such a failure
 * sets concurrentAnomaly, so that snapshot never matches. Missing collections are recorded as -1,
 * and Integer.MIN_VALUE is reserved to signal a hash anomaly.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Snapshot of the hero, level, time and epoch together with the hook lists,
 * pre-split by hook type.
 *
 * <p>{@link #matches(Hero, Object, float, long)} performs the full validation;
 * {@link #matchesFrameFast(Hero, Object, float, long)} checks a cheaper subset.
 */
public final class HookSnapshot {
	
	final AtomicInteger frames = new AtomicInteger(0);
	
	/**
	 * Shared empty instance with a null hero and level, so every fingerprint field holds its
	 * no-hero sentinel. Its matches and matchesFrameFast never return true: a non-null hero fails
	 * the identity check, and a null hero throws NullPointerException at buffCount, which is
	 * caught as a mismatch.
	 */
	public static final HookSnapshot EMPTY = new HookSnapshot(Collections.emptyList(), null, null, 0f, 0L, true);
	
	/**
	 * Orders hooks by descending priority. For a=5 and b=2, prioB < prioA gives -1, so a sorts
	 * first. Comparing explicitly rather than subtracting keeps extreme priorities from
	 * overflowing.
	 */
	public static int compareMovementPriority(MovementHook a, MovementHook b) {
		int prioB = b.hookPriority();
		int prioA = a.hookPriority();
		return prioB == prioA ? 0 : (prioB < prioA ? -1 : 1);
	}
	
	/**
	 * Same descending order as compareMovementPriority, applied to combat hooks.
	 */
	public static int compareCombatPriority(CombatHook a, CombatHook b) {
		int prioB = b.hookPriority();
		int prioA = a.hookPriority();
		return prioB == prioA ? 0 : (prioB < prioA ? -1 : 1);
	}
	
	final Hero hero;

	/**
	 * Compared by reference only, so any level object works, including null.
	 */
	final Object level;
	
	final float time;
	
	final long epoch;
	
	/**
	 * Holds -1 when the snapshot was built without a hero.
	 */
	final int buffCount;
	
	final boolean lostInventory;

	/**
	 * Set when any capture step threw or returned a sentinel. Both match methods check it first
	 * and return false.
	 */
	final boolean concurrentAnomaly;
	
	final int traitCount;
	
	final int relicCount;
	
	final int trinketCount;
	
	/**
	 * Recursive item count that includes nested bag contents. It is 0 when belongings exist but
	 * the backpack is null, and -1 when there are no belongings at all.
	 */
	final int backpackTotalCount;

	/**
	 * Top-level backpack size, or -1 without a hero, belongings or backpack list. The
	 * no-belongings branch of matches relies on this -1.
	 */
	final int backpackSize;
	
	final int activeTraitMask;

	/**
	 * Combines both wielded weapons' aux identity. It catches module or wand swaps that leave the
	 * weapon reference unchanged.
	 */
	final int weaponAuxHash;
	
	/**
	 * The equipped-slot references below are compared by identity, never with equals.
	 */
	final Object misc;
	
	final Object artifact;
	
	final Object ring;
	
	final Object innerArmor;
	
	final Object armor;
	
	final Object weapon;
	
	final Object abilityWeapon;
	
	final Object thrownWeapon;
	
	final Object secondWep;
	
	/**
	 * The three level counts are -1 when Dungeon.level is not a Level or the collection is null.
	 */
	final int customWallCount;
	
	final int customTileCount;
	
	final int blobCount;
	
	/**
	 * A hook that implements several interfaces appears in every list it matches. Null input
	 * entries are dropped.
	 */
	public final List<GameHook> allHooks;
	
	public final List<CombatHook> combatHooks;
	
	/**
	 * Same elements as combatHooks, sorted highest priority first. combatHooks itself keeps the
	 * input order.
	 */
	public final List<CombatHook> combatHooksByPriority;
	
	/**
	 * Unlike combatHooks, this list is itself sorted by descending priority. Equal priorities keep
	 * their input order because List.sort is stable.
	 */
	public final List<MovementHook> movementHooks;
	
	public final List<FirearmHook> firearmHooks;
	
	public final List<ElementalHook> elementalHooks;
	
	public final List<SpriteRenderHook> spriteRenderHooks;
	
	public final List<InnerArmorHook> innerArmorHooks;
	
	public final List<WandHook> wandHooks;
	
	public final List<FieldHook> fieldHooks;
	
	public final List<WorldAndDropHook> worldAndDropHooks;
	
	public final List<StatProvider> statProviders;
	

	/**
	 * A null or empty hook list still yields empty lists, but hero and level state is captured,
	 * unlike EMPTY.
	 */
	public HookSnapshot(List<GameHook> hooks, Hero hero, Object level, float time, long epoch) {
		this(hooks, hero, level, time, epoch, false);
	}
	
	/**
	 * Counts inventory items (depth-capped recursion into nested bags via
	 * {@link Bag#items}), returning -2 on a concurrent mutation /
	 * out-of-range read so the snapshot is treated as stale.
	 */
	private static int countBagItems(Bag b, int depth) {
		if (b == null || b.items == null) return 0;
		// Bags nested deeper than eight levels contribute 0, which also stops an endless descent
		// through bags that contain each other.
		if (depth > 8) return 0; // nesting depth cap
		ArrayList<Item> items;
		try {
			items = b.items;
			// The size is read once. If the list shrinks meanwhile, get throws
			// IndexOutOfBoundsException, which is reported as -2.
			int size = items.size();
			int count = 0;
			for (int i = 0; i < size; i++) {
				Item it = items.get(i);
				if (it == null) continue;
				// A bag counts as an item itself and then adds its contents. For example, a
				// backpack holding a sword and a pouch with two potions gives 1 + 1 + 2 = 4.
				count++;
				// Skips a bag listed directly inside itself.
				if (it instanceof Bag && it != b) {
					int sub = countBagItems((Bag) it, depth + 1);
					// Passes a nested -2 straight up, so one concurrent change anywhere marks the
					// whole count stale.
					if (sub == -2) return -2;
					count += sub;
				}
			}
			return count;
		} catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException ex) {
			return -2;
		}
	}
	
	/** Hash of the active flags of the hero's traits. Integer.MIN_VALUE == anomaly. */
	private static int computeActiveTraitMask(List<Trait> traits) {
		if (traits == null) return 0;
		// The seed of 1 makes the list length affect the result. An empty list gives 1, one
		// inactive trait gives 31, one active trait gives 32, and two inactive traits give 961.
		int mask = 1;
		try {
			int size = traits.size();
			for (int i = 0; i < size; i++) {
				Trait t = traits.get(i);
				// A null entry counts as inactive rather than failing.
				int v = (t != null && t.isActive()) ? 1 : 0;
				mask = mask * 31 + v;
			}
		} catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException ex) {
			return Integer.MIN_VALUE;
		}
		// A genuine hash equal to Integer.MIN_VALUE is shifted by one, so MIN_VALUE only ever
		// means an anomaly.
		return mask == Integer.MIN_VALUE ? Integer.MIN_VALUE + 1 : mask;
	}
	
	/** Identity hash over both wielded weapons' aux state (Integer.MIN_VALUE == anomaly). */
	private static int computeWeaponAuxHash(Object primary, Object secondary) {
		// The order of the two weapons matters. With primary 0 and secondary s the result is s,
		// but with primary s and secondary 0 it is 31s.
		int h = hashWeaponAux(primary);
		if (h == Integer.MIN_VALUE) return Integer.MIN_VALUE;
		int s = hashWeaponAux(secondary);
		if (s == Integer.MIN_VALUE) return Integer.MIN_VALUE;
		int result = h * 31 + s;
		return result == Integer.MIN_VALUE ? Integer.MIN_VALUE + 1 : result;
	}

	/**
	 * Returns 0 for a null weapon or any type other than Firearm and MagesStaff, and MIN_VALUE
	 * when reading the weapon throws.
	 */
	private static int hashWeaponAux(Object weapon) {
		try {
			if (weapon instanceof Firearm) {
				Firearm firearm = (Firearm) weapon;
				if (firearm.modules == null) return 0;
				// Folds the identity hash of each module in order. Replacing a module with another
				// object or reordering the modules changes the result even when the count stays
				// the same.
				int hash = 17;
				int size = firearm.modules.size();
				for (int i = 0; i < size; i++) {
					hash = hash * 31 + System.identityHashCode(firearm.modules.get(i));
				}
				return hash == Integer.MIN_VALUE ? Integer.MIN_VALUE + 1 : hash;
			}
			if (weapon instanceof MagesStaff) {
				MagesStaff magesStaff = (MagesStaff) weapon;
				Object wand = magesStaff.wand();
				// A staff with no wand hashes to 0, since System.identityHashCode returns 0 for
				// null.
				int staffWandHash = System.identityHashCode(wand);
				return staffWandHash == Integer.MIN_VALUE ? Integer.MIN_VALUE + 1 : staffWandHash;
			}
		} catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException e) {
			return Integer.MIN_VALUE;
		}
		return 0;
	}
	
	/**
	 * Full validation. Cheap identity and scalar checks run first, and the live collection reads
	 * follow inside the try, where any exception counts as a mismatch.
	 */
	public boolean matches(Hero hero, Object level, float time, long epoch) {
		if (concurrentAnomaly) return false;
		if (this.hero != hero) return false;
		if (this.level != level) return false;
		// Float.compare is used instead of == so that two NaN times count as equal, while 0.0 and
		// -0.0 do not.
		if (Float.compare(this.time, time) != 0) return false;
		if (this.epoch != epoch) return false;
		try {
			//check bufCount
			if (this.buffCount != hero.buffCount()) return false;
			//check backpack
			if (hero.belongings != null) {
				if (this.lostInventory != hero.belongings.lostInventory()) return false;
				int sizeBp = (hero.belongings.backpack != null && hero.belongings.backpack.items != null)
						? hero.belongings.backpack.items.size() : -1;
				// Depth-capped recursive count across nested bags: catches content
				// changes inside nested bags that the top-level size misses.
				int totalSp = countBagItems(hero.belongings.backpack, 0);
				// A -2 means the bags changed during counting, so the snapshot is treated as
				// stale.
				if (totalSp == -2) return false;
				int trinketCountTest = (hero.belongings.equippedTrinkets != null) ? hero.belongings.equippedTrinkets.size() : -1;
				int relicCountTest = (hero.belongings.relics != null) ? hero.belongings.relics.size() : -1;
				int traitCountTest = (hero.belongings.traits != null) ? hero.belongings.traits.size() : -1;
				// Live per-trait active flags: these can change without a count change.
				int traitMaskTest = computeActiveTraitMask(hero.belongings.traits);
				// The trait list changed while it was being read.
				if (traitMaskTest == Integer.MIN_VALUE) return false;
				if (this.backpackSize != sizeBp) return false;
				if (this.backpackTotalCount != totalSp) return false;
				if (this.trinketCount != trinketCountTest) return false;
				if (this.relicCount != relicCountTest) return false;
				if (this.traitCount != traitCountTest) return false;
				if (this.activeTraitMask != traitMaskTest) return false;
				// Gun module or staff wand changes swap no equipped slot, so hash
				// both wielded weapons' aux identity.
				int weaponAuxTest = computeWeaponAuxHash(hero.belongings.weapon, hero.belongings.secondWep);
				if (weaponAuxTest == Integer.MIN_VALUE) return false;
				if (this.weapon != hero.belongings.weapon
						|| this.armor != hero.belongings.armor
						|| this.innerArmor != hero.belongings.innerArmor
						|| this.ring != hero.belongings.ring
						|| this.artifact != hero.belongings.artifact
						|| this.misc != hero.belongings.misc
						|| this.secondWep != hero.belongings.secondWep
						|| this.thrownWeapon != hero.belongings.thrownWeapon
						|| this.abilityWeapon != hero.belongings.abilityWeapon
						|| this.weaponAuxHash != weaponAuxTest) return false;
			} else {
				// Without belongings, only the backpack sentinel is checked before the code falls
				// through to the level counts.
				if (this.backpackSize != -1) return false;
			}
			//compare blob and custom tile/wall counts of the current level
			if (Dungeon.level instanceof Level) {
				Level lvl = Dungeon.level;
				int blobsTest = lvl.blobs != null ? lvl.blobs.size() : -1;
				int customTilesTest = lvl.customTiles != null ? lvl.customTiles.size() : -1;
				int customWallsTest = lvl.customWalls != null ? lvl.customWalls.size() : -1;
				return this.blobCount == blobsTest
						&& this.customTileCount == customTilesTest
						&& this.customWallCount == customWallsTest;
			}
			// With no current Level, the snapshot matches only if it was also taken without one.
			return this.blobCount == -1;
		} catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException ex) {
			return false;
		}
	}

	/**
	 * Cheaper subset of {@link #matches}: compares the hero, level, time, epoch,
	 * buff count, lost-inventory flag, trinket/relic/trait counts and the equipped
	 * item references. Backpack contents, trait active flags, the weapon aux hash
	 * and the level counts are not checked.
	 */
	public boolean matchesFrameFast(Hero hero, Object level, float time, long epoch) {
		// Uses the same leading checks as matches.
		if (concurrentAnomaly) return false;
		if (this.hero != hero) return false;
		if (this.level != level) return false;
		if (Float.compare(this.time, time) != 0) return false;
		if (this.epoch != epoch) return false;
		try {
			if (this.buffCount != hero.buffCount()) return false;
			if (hero.belongings != null) {
				if (this.lostInventory != hero.belongings.lostInventory()) return false;
				int trinketCountTest = (hero.belongings.equippedTrinkets != null) ? hero.belongings.equippedTrinkets.size() : -1;
				int relicCountTest = (hero.belongings.relics != null) ? hero.belongings.relics.size() : -1;
				int traitCountTest = (hero.belongings.traits != null) ? hero.belongings.traits.size() : -1;
				if (this.trinketCount != trinketCountTest) return false;
				if (this.relicCount != relicCountTest) return false;
				if (this.traitCount != traitCountTest) return false;
				if (this.weapon != hero.belongings.weapon
						|| this.armor != hero.belongings.armor
						|| this.innerArmor != hero.belongings.innerArmor
						|| this.ring != hero.belongings.ring
						|| this.artifact != hero.belongings.artifact
						|| this.misc != hero.belongings.misc
						|| this.secondWep != hero.belongings.secondWep
						|| this.thrownWeapon != hero.belongings.thrownWeapon
						|| this.abilityWeapon != hero.belongings.abilityWeapon) return false;
			} else {
				// Returns immediately here, so a snapshot without belongings depends only on the
				// backpack sentinel. Level counts are never examined on either path.
				return this.backpackSize == -1;
			}

			return true;
		} catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException ex) {
			return false;
		}
	}
	
	/**
	 * First splits the hooks into lists, then captures hero and level state. An anomaly in the
	 * hook split is carried into the hero capture.
	 */
	private HookSnapshot(List<GameHook> hooks, Hero hero, Object level, float time, long epoch, boolean forEmptySingleton) {
		this.hero = hero;
		this.level = level;
		this.time = time;
		this.epoch = epoch;
		List<GameHook> all = Collections.emptyList();
		List<CombatHook> combat = Collections.emptyList();
		List<CombatHook> combatByPriority = Collections.emptyList();
		List<MovementHook> movement = Collections.emptyList();
		List<FirearmHook> firearm = Collections.emptyList();
		List<ElementalHook> elem = Collections.emptyList();
		List<SpriteRenderHook> spriteHook = Collections.emptyList();
		List<InnerArmorHook> innerArmorHook = Collections.emptyList();
		List<WandHook> wand = Collections.emptyList();
		List<FieldHook> field = Collections.emptyList();
		List<WorldAndDropHook> dropAndWorld = Collections.emptyList();
		List<StatProvider> statMod = Collections.emptyList();
		boolean anomaly = false;
		// The shared empty lists are used here. No hook objects are touched.
		if (forEmptySingleton || hooks == null || hooks.isEmpty()) {
			this.allHooks = all;
			this.combatHooks = combat;
			this.combatHooksByPriority = combatByPriority;
			this.movementHooks = movement;
			this.firearmHooks = firearm;
			this.elementalHooks = elem;
			this.spriteRenderHooks = spriteHook;
			this.innerArmorHooks = innerArmorHook;
			this.wandHooks = wand;
			this.fieldHooks = field;
			this.worldAndDropHooks = dropAndWorld;
			this.statProviders = statMod;
		} else {
			try {
				// The hooks are copied into fresh lists, so later changes to the caller's list do
				// not reach this snapshot.
				ArrayList<GameHook> all0 = new ArrayList<>(hooks.size());
				ArrayList<CombatHook> combat0 = new ArrayList<>();
				ArrayList<MovementHook> movement0 = new ArrayList<>();
				ArrayList<FirearmHook> firearm0 = new ArrayList<>();
				ArrayList<ElementalHook> elem0 = new ArrayList<>();
				ArrayList<SpriteRenderHook> spriteHook0 = new ArrayList<>();
				ArrayList<InnerArmorHook> innerArmorHook0 = new ArrayList<>();
				ArrayList<WandHook> wand0 = new ArrayList<>();
				ArrayList<FieldHook> field0 = new ArrayList<>();
				ArrayList<WorldAndDropHook> dropAndWorld0 = new ArrayList<>();
				ArrayList<StatProvider> statMod0 = new ArrayList<>();
				int n = hooks.size();
				for (int i = 0; i < n; i++) {
					GameHook h = hooks.get(i);
					if (h == null) continue;
					all0.add(h);
					// Separate if statements, not else-if, let one hook join several lists.
					if (h instanceof CombatHook) {
						combat0.add((CombatHook) h);
					}
					if (h instanceof MovementHook) {
						movement0.add((MovementHook) h);
					}
					if (h instanceof FirearmHook) {
						firearm0.add((FirearmHook) h);
					}
					if (h instanceof ElementalHook) {
						elem0.add((ElementalHook) h);
					}
					if (h instanceof SpriteRenderHook) {
						spriteHook0.add((SpriteRenderHook) h);
					}
					if (h instanceof InnerArmorHook) {
						innerArmorHook0.add((InnerArmorHook) h);
					}
					if (h instanceof WandHook) {
						wand0.add((WandHook) h);
					}
					if (h instanceof FieldHook) {
						field0.add((FieldHook) h);
					}
					if (h instanceof WorldAndDropHook) {
						dropAndWorld0.add((WorldAndDropHook) h);
					}
					if (h instanceof StatProvider) {
						statMod0.add((StatProvider) h);
					}
				}
				// highest priority first
				ArrayList<CombatHook> byPrio = new ArrayList<>(combat0);
				if (byPrio.size() > 1) {
					byPrio.sort(HookSnapshot::compareCombatPriority);
				}
				if (movement0.size() > 1) {
					movement0.sort(HookSnapshot::compareMovementPriority);
				}
				// The unmodifiable views are assigned only after the loop and sorts finish. A
				// failure inside the try therefore leaves every list empty instead of partly
				// filled.
				all = Collections.unmodifiableList(all0);
				combat = Collections.unmodifiableList(combat0);
				combatByPriority = Collections.unmodifiableList(byPrio);
				movement = Collections.unmodifiableList(movement0);
				firearm = Collections.unmodifiableList(firearm0);
				elem = Collections.unmodifiableList(elem0);
				spriteHook = Collections.unmodifiableList(spriteHook0);
				innerArmorHook = Collections.unmodifiableList(innerArmorHook0);
				wand = Collections.unmodifiableList(wand0);
				field = Collections.unmodifiableList(field0);
				dropAndWorld = Collections.unmodifiableList(dropAndWorld0);
				statMod = Collections.unmodifiableList(statMod0);
			} catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException ex) {
				//fall back to empty lists
				anomaly = true;
			}
			this.allHooks = all;
			this.combatHooks = combat;
			this.combatHooksByPriority = combatByPriority;
			this.movementHooks = movement;
			this.firearmHooks = firearm;
			this.elementalHooks = elem;
			this.spriteRenderHooks = spriteHook;
			this.innerArmorHooks = innerArmorHook;
			this.wandHooks = wand;
			this.fieldHooks = field;
			this.worldAndDropHooks = dropAndWorld;
			this.statProviders = statMod;
		}
		// Without a hero, only sentinels are stored. The level counts stay -1 even if a current
		// level exists.
		if (hero == null) {
			this.buffCount = -1;
			this.lostInventory = false;
			this.concurrentAnomaly = anomaly;
			this.traitCount = -1;
			this.relicCount = -1;
			this.trinketCount = -1;
			this.backpackTotalCount = -1;
			this.backpackSize = -1;
			this.activeTraitMask = 0;
			this.weaponAuxHash = 0;
			this.misc = null;
			this.artifact = null;
			this.ring = null;
			this.innerArmor = null;
			this.armor = null;
			this.weapon = null;
			this.abilityWeapon = null;
			this.thrownWeapon = null;
			this.secondWep = null;
			this.customWallCount = -1;
			this.customTileCount = -1;
			this.blobCount = -1;
			return;
		}
		// The defaults match the no-hero sentinels. A failure partway through keeps the values
		// already read, and anomaly becomes true.
		int bufCount = -1;
		int bagSize = -1;
		int backpackTotal = -1;
		int trinketSize = -1;
		int relicSize = -1;
		int traitSize = -1;
		int traitMask = 0;
		int auxHash = 0;
		boolean lostFlag = false;
		int blobSize = -1;
		int customTilSize = -1;
		int customWallSize = -1;
		Object refWeapon;
		Object refArmor;
		Object refInnerArmor;
		Object refRing;
		Object refArtifact;
		Object refMisc;
		Object refAbilityWeapon;
		Object refThrownWeapon;
		Object refSecondWep;
		refWeapon = refArmor = refInnerArmor = refRing = refArtifact = refMisc = refAbilityWeapon = refThrownWeapon = refSecondWep = null;
		try  {
			bufCount = hero.buffCount();
			if (hero.belongings != null) {
				Belongings bl = hero.belongings;
				lostFlag = bl.lostInventory();
				bagSize = (bl.backpack != null && bl.backpack.items != null)
						? bl.backpack.items.size() : -1;
				backpackTotal = countBagItems(bl.backpack, 0);
				// The anomaly is recorded, but capture continues so the remaining fields still get
				// filled.
				if (backpackTotal == -2) anomaly = true;
				trinketSize = (bl.equippedTrinkets != null) ? bl.equippedTrinkets.size() : -1;
				relicSize = (bl.relics != null) ? bl.relics.size() : -1;
				traitSize = (bl.traits != null) ? bl.traits.size() : -1;
				traitMask = computeActiveTraitMask(bl.traits);
				if (traitMask == Integer.MIN_VALUE) anomaly = true;
				refInnerArmor = bl.innerArmor;
				refWeapon = bl.weapon;
				refArmor = bl.armor;
				refRing = bl.ring;
				refArtifact = bl.artifact;
				refMisc = bl.misc;
				refSecondWep = bl.secondWep;
				refThrownWeapon = bl.thrownWeapon;
				refAbilityWeapon = bl.abilityWeapon;
				// Computed from the same references stored below, so the hash and the slots
				// describe one moment.
				auxHash = computeWeaponAuxHash(refWeapon, refSecondWep);
				if (auxHash == Integer.MIN_VALUE) anomaly = true;
			}
			// Like matches, this reads the global current level rather than the level argument.
			if (Dungeon.level instanceof Level) {
				Level currentLevel = Dungeon.level;
				blobSize = (currentLevel.blobs != null) ? currentLevel.blobs.size() : -1;
				customTilSize = (currentLevel.customTiles != null) ? currentLevel.customTiles.size() : -1;
				customWallSize = (currentLevel.customWalls != null) ? currentLevel.customWalls.size() : -1;
			}
		} catch (IndexOutOfBoundsException | java.util.ConcurrentModificationException | NullPointerException ex) {
			anomaly = true;
		}
		this.buffCount = bufCount;
		this.lostInventory = lostFlag;
		this.concurrentAnomaly = anomaly;
		this.backpackSize = bagSize;
		this.backpackTotalCount = backpackTotal;
		this.trinketCount = trinketSize;
		this.relicCount = relicSize;
		this.traitCount = traitSize;
		this.activeTraitMask = traitMask;
		this.weapon = refWeapon;
		this.armor = refArmor;
		this.innerArmor = refInnerArmor;
		this.ring = refRing;
		this.artifact = refArtifact;
		this.misc = refMisc;
		this.secondWep = refSecondWep;
		this.thrownWeapon = refThrownWeapon;
		this.abilityWeapon = refAbilityWeapon;
		this.weaponAuxHash = auxHash;
		this.blobCount = blobSize;
		this.customTileCount = customTilSize;
		this.customWallCount = customWallSize;
	}
}
