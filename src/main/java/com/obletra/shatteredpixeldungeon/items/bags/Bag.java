package com.obletra.shatteredpixeldungeon.items.bags;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A container for items. The hero's backpack is a bag, and smaller bags carried in it each take
 * their own kind of item: collecting an item fills a nested bag that canHold it first, and a bag
 * that is picked up pulls the items it can hold out of the pack it lands in.
 */
public class Bag extends Item implements Iterable<Item> {

	{
		image = ItemSpriteSheet.SOMETHING;

		unique = true;
	}

	public ArrayList<Item> items = new ArrayList<>();

	//how many items (stacks count once) the bag holds
	public int capacity(){
		return 20;
	}

	//whether the bag keeps its items sorted by kind when shown
	public boolean autoSort(){
		return true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		//a bag is neither thrown nor dropped out of the inventory with its contents
		ArrayList<String> actions = super.actions( hero );
		actions.remove( AC_THROW );
		return actions;
	}

	@Override
	public boolean collect( Bag container ) {

		grabItems( container );

		return super.collect( container );
	}

	//moves every item of the container that this bag can hold into this bag
	public void grabItems( Bag container ){
		if (container == this) return;
		for (Item item : container.items.toArray( new Item[0] )) {
			if (item == this || item instanceof Bag) continue;
			if (item instanceof EquipableItem && Dungeon.hero != null && ((EquipableItem) item).isEquipped( Dungeon.hero )) continue;
			if (canHold( item )) {
				container.items.remove( item );
				item.collect( this );
			}
		}
	}

	//true when the item may go into this bag: already in it, stacks onto an item in it, or there is room
	public boolean canHold( Item item ){
		if (items.contains( item )) {
			return true;
		}
		if (item.stackable) {
			for (Item i : items) {
				if (item.isSimilar( i )) {
					return true;
				}
			}
		}
		return items.size() < capacity();
	}

	public void clear() {
		items.clear();
	}

	//true when the item is in this bag or in a bag inside it
	public boolean contains( Item item ) {
		for (Item i : items) {
			if (i == item) {
				return true;
			} else if (i instanceof Bag && ((Bag) i).contains( item )) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	private static final String ITEMS = "inventory";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ITEMS, items );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		items.clear();
		for (Bundlable item : bundle.getCollection( ITEMS )) {
			if (item != null) {
				items.add( (Item) item );
			}
		}
	}

	@Override
	public Iterator<Item> iterator() {
		return new ItemIterator();
	}

	//walks the items of this bag and, depth first, the items of the bags inside it
	private class ItemIterator implements Iterator<Item> {

		private int index = 0;
		private Iterator<Item> nested = null;
		//whether the last item handed out came from a bag inside this one
		private boolean lastNested = false;

		@Override
		public boolean hasNext() {
			if (nested != null) {
				return nested.hasNext() || index < items.size();
			} else {
				return index < items.size();
			}
		}

		@Override
		public Item next() {
			if (nested != null && nested.hasNext()) {

				lastNested = true;
				return nested.next();

			} else {

				nested = null;
				lastNested = false;

				Item item = items.get( index++ );
				if (item instanceof Bag) {
					nested = ((Bag) item).iterator();
				}

				return item;
			}
		}

		@Override
		public void remove() {
			if (lastNested) {
				nested.remove();
			} else {
				items.remove( --index );
				nested = null;
			}
		}
	}
}
