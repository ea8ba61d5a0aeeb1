/*
 * Collects items stuck in a char and drops each one onto the char's cell when the buff detaches,
 * then empties the list. The list is saved with the buff and rebuilt on restore.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Thrown weapons stuck in the char; they fall to its cell when the buff ends (with the char's
 * death, for one).
 */
public class PinCushion extends Buff {

	private ArrayList<Item> items = new ArrayList<>();

	public void stick( Item item ) {
		items.add( item );
	}

	@Override
	public void detach() {
		// With no target or no loaded level nothing is dropped, but the list below is still
		// cleared.
		if (target != null && Dungeon.level != null) {
			for (Item item : items) {
				Dungeon.level.drop( item, target.pos ).sprite.drop();
			}
		}
		items.clear();
		super.detach();
	}

	@Override
	public int icon() {
		return 8;
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", items.size() );
	}

	private static final String ITEMS = "items";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ITEMS, items );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// A new list replaces the old one, so restoring never adds to items already held.
		items = new ArrayList<>();
		// Each entry from the bundle is cast to Item, so everything stored under ITEMS must be an
		// Item.
		for (Bundlable b : bundle.getCollection( ITEMS )) {
			items.add( (Item)b );
		}
	}
}
