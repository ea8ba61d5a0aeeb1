package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.QuickSlot;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.actors.hero.components.HeroRelics;
import com.obletra.shatteredpixeldungeon.actors.hero.components.HeroTraits;
import com.obletra.shatteredpixeldungeon.actors.hero.components.HeroTrinketLoadout;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * What the hero carries: the backpack and every equipment slot, plus the relics, traits and
 * equipped trinkets held by the hero components.
 */
public class Belongings implements Iterable<Item> {

	private final Hero owner;

	// The main bag; items that fit in no other bag go here.
	public static class Backpack extends Bag {
	}

	public Backpack backpack;

	public KindOfWeapon weapon = null;
	public Armor armor = null;
	public InnerArmor innerArmor = null;
	public Ring ring = null;
	public Artifact artifact = null;
	public EquipableItem misc = null;

	// The duelist's second weapon, swapped in by ability.
	public KindOfWeapon secondWep = null;

	//used when thrown weapons temporary become the current weapon
	public KindOfWeapon thrownWeapon = null;

	//used to ensure that the duelist always uses the weapon she's using the ability of
	public KindOfWeapon abilityWeapon = null;

	// Hero components: relics, traits and the trinket loadout.
	public final HeroRelics relicHolder = new HeroRelics();
	public final HeroTraits traitHolder = new HeroTraits();
	public final HeroTrinketLoadout trinketLoadout = new HeroTrinketLoadout();

	public ArrayList<Relic> relics = relicHolder.items();
	public ArrayList<Trait> traits = traitHolder.items();
	public ArrayList<String> traitOffer = traitHolder.offer();
	public ArrayList<EquipTrinket> equippedTrinkets = trinketLoadout.items();

	// Mirrors of the component state; callers change them directly.
	public int pendingTraitPicks = 0;
	public boolean robustStrGranted = false;
	public TraitPool.Usage traitUsage = traitHolder.usage();
	public int trinketSlotsUnlocked = 0;

	public Belongings( Hero owner ) {
		this.owner = owner;

		backpack = new Backpack();
	}

	// The weapon the hero attacks with now: a thrown weapon or an ability's weapon take the place
	// of the equipped one.
	public KindOfWeapon attackingWeapon(){
		if (thrownWeapon != null) return thrownWeapon;
		if (abilityWeapon != null) return abilityWeapon;
		return weapon();
	}

	// While the hero has lost the inventory, only items kept through the loss are usable.
	public boolean lostInventory(){
		return owner != null && owner.buff(LostInventory.class) != null;
	}

	// item, unless the inventory is lost and item is not kept through the loss.
	private <T extends Item> T usable( T item ){
		if (!lostInventory() || (item != null && item.keptThroughLostInventory())){
			return item;
		} else {
			return null;
		}
	}

	public KindOfWeapon weapon(){
		return usable( weapon );
	}

	public Armor armor(){
		return usable( armor );
	}

	public InnerArmor innerArmor(){
		return usable( innerArmor );
	}

	public Artifact artifact(){
		return usable( artifact );
	}

	public EquipableItem misc(){
		return usable( misc );
	}

	public Ring ring(){
		return usable( ring );
	}

	public KindOfWeapon secondWep(){
		return usable( secondWep );
	}

	// ***************
	// *** Trinkets ***
	// ***************

	// Trinkets that are equipped and active, without duplicates.
	public ArrayList<EquipTrinket> activeTrinkets(){
		return trinketLoadout.activeTrinkets();
	}

	// How many trinkets may be worn: 3 plus the unlocked slots, at most 5.
	public int trinketSlotCap(){
		trinketLoadout.setSlotsUnlocked( trinketSlotsUnlocked );
		return trinketLoadout.slotCap();
	}

	// Opens one more trinket slot; false when all are open.
	public boolean unlockTrinketSlot(){
		trinketLoadout.setSlotsUnlocked( trinketSlotsUnlocked );
		boolean unlocked = trinketLoadout.unlockSlot();
		trinketSlotsUnlocked = trinketLoadout.slotsUnlocked();
		return unlocked;
	}

	private static final String BACKPACK	= "backpack";
	private static final String WEAPON		= "weapon";
	private static final String ARMOR		= "armor";
	private static final String INNER_ARMOR	= "inner_armor";
	private static final String ARTIFACT   = "artifact";
	private static final String MISC       = "misc";
	private static final String RING       = "ring";
	private static final String SECOND_WEP = "second_wep";
	private static final String QUICKSLOTS = "quickslots";

	public void storeInBundle( Bundle bundle ) {

		bundle.put( BACKPACK, backpack );

		bundle.put( WEAPON, weapon );
		bundle.put( ARMOR, armor );
		bundle.put( INNER_ARMOR, innerArmor );
		bundle.put( ARTIFACT, artifact );
		bundle.put( MISC, misc );
		bundle.put( RING, ring );
		bundle.put( SECOND_WEP, secondWep );

		relicHolder.storeInBundle( bundle );
		traitHolder.storeInBundle( bundle, pendingTraitPicks, robustStrGranted, traitUsage );
		trinketLoadout.storeInBundle( bundle, trinketSlotsUnlocked );

		// each quick slot is kept as its item's place among the belongings, -1 when empty
		ArrayList<Item> all = new ArrayList<>();
		for (Item item : this) all.add( item );
		int[] quick = new int[QuickSlot.SIZE];
		for (int i = 0; i < QuickSlot.SIZE; i++) quick[i] = all.indexOf( Dungeon.quickslot.getItem( i ) );
		bundle.put( QUICKSLOTS, quick );
	}

	public void restoreFromBundle( Bundle bundle ) {

		backpack = bundle.contains( BACKPACK ) ? (Backpack) bundle.get( BACKPACK ) : new Backpack();

		weapon = (KindOfWeapon) bundle.get(WEAPON);
		if (weapon() != null)       weapon().activate(owner);

		armor = (Armor)bundle.get( ARMOR );
		if (armor() != null)        armor().activate( owner );

		innerArmor = (InnerArmor)bundle.get( INNER_ARMOR );
		if (innerArmor() != null)   innerArmor().activate( owner );

		artifact = (Artifact) bundle.get(ARTIFACT);
		if (artifact() != null)     artifact().activate(owner);

		misc = (EquipableItem) bundle.get(MISC);
		if (misc() != null)         misc().activate( owner );

		ring = (Ring) bundle.get(RING);
		if (ring() != null)         ring().activate( owner );

		secondWep = (KindOfWeapon) bundle.get(SECOND_WEP);
		if (secondWep() != null)    secondWep().activate(owner);

		relicHolder.restoreFromBundle( bundle );
		traitUsage = traitHolder.restoreFromBundle( bundle, backpack );
		pendingTraitPicks = traitHolder.pendingTraitPicks;
		robustStrGranted = traitHolder.robustStrGranted;
		trinketSlotsUnlocked = trinketLoadout.restoreFromBundle( bundle, owner, backpack );

		ArrayList<Item> all = new ArrayList<>();
		for (Item item : this) all.add( item );
		int[] quick = bundle.getIntArray( QUICKSLOTS );
		for (int i = 0; quick != null && i < quick.length; i++) if (quick[i] >= 0) Dungeon.quickslot.setSlot( i, all.get( quick[i] ) );
	}

	public boolean contains( Item contains ){

		for (Item item : this) {
			if (contains == item) {
				return true;
			}
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	public<T extends Item> T getItem( Class<T> itemClass ) {

		boolean lostInvent = lostInventory();

		for (Item item : this) {
			if (itemClass.isInstance( item )) {
				if (!lostInvent || item.keptThroughLostInventory()) {
					return (T) item;
				}
			}
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public<T extends Item> ArrayList<T> getAllItems( Class<T> itemClass ) {
		ArrayList<T> result = new ArrayList<>();

		boolean lostInvent = lostInventory();

		for (Item item : this) {
			if (itemClass.isInstance( item )) {
				if (!lostInvent || item.keptThroughLostInventory()) {
					result.add((T) item);
				}
			}
		}

		return result;
	}

	// The bags carried: the backpack first, then the bags inside it.
	public ArrayList<Bag> getBags(){
		ArrayList<Bag> result = new ArrayList<>();

		result.add(backpack);

		for (Item i : this){
			if (i instanceof Bag){
				result.add((Bag)i);
			}
		}

		return result;
	}

	@Override
	public Iterator<Item> iterator() {
		return new ItemIterator();
	}

	// Walks the equipped items and the worn trinkets, then everything in the backpack and its bags.
	private class ItemIterator implements Iterator<Item> {

		private int index = 0;

		// the slot of the item next() returned last, or -1 when it came from the backpack
		private int last = -1;

		private final Iterator<Item> backpackIterator = backpack.iterator();

		private final Item[] equipped;
		private final int backpackIndex;

		ItemIterator() {
			ArrayList<Item> slots = new ArrayList<>( java.util.Arrays.asList( weapon, armor, innerArmor, artifact, misc, ring, secondWep ) );
			if (equippedTrinkets != null) slots.addAll( equippedTrinkets );
			equipped = slots.toArray( new Item[0] );
			backpackIndex = equipped.length;
		}

		@Override
		public boolean hasNext() {

			for (int i=index; i < backpackIndex; i++) {
				if (equipped[i] != null) {
					return true;
				}
			}

			return backpackIterator.hasNext();
		}

		@Override
		public Item next() {

			while (index < backpackIndex) {
				last = index;
				Item item = equipped[index++];
				if (item != null) {
					return item;
				}
			}

			last = -1;
			return backpackIterator.next();
		}

		@Override
		public void remove() {
			switch (last) {
			case 0:
				equipped[0] = weapon = null;
				break;
			case 1:
				equipped[1] = armor = null;
				break;
			case 2:
				equipped[2] = innerArmor = null;
				break;
			case 3:
				equipped[3] = artifact = null;
				break;
			case 4:
				equipped[4] = misc = null;
				break;
			case 5:
				equipped[5] = ring = null;
				break;
			case 6:
				equipped[6] = secondWep = null;
				break;
			case -1:
				backpackIterator.remove();
				break;
			default:
				equippedTrinkets.remove( equipped[last] );
				equipped[last] = null;
			}
		}
	}
}
