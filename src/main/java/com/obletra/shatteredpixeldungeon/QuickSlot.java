package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.items.Item;

/**
 * The items the player has put on the quick-use slots.
 */
public class QuickSlot {

	public static final int SIZE = 6;

	private final Item[] slots = new Item[SIZE];

	public void setSlot( int slot, Item item ){
		clearItem( item );
		slots[slot] = item;
	}

	public Item getItem( int slot ){
		return slots[slot];
	}

	// Takes the item off every slot it is on.
	public void clearItem( Item item ){
		for (int i = 0; i < SIZE; i++){
			if (slots[i] == item){
				slots[i] = null;
			}
		}
	}

	public void reset(){
		for (int i = 0; i < SIZE; i++){
			slots[i] = null;
		}
	}
}
