package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * Test-mode tool that empties the hero's pack: after a confirmation, "clear" throws away every
 * carried item that is not worn, not a test tool and not a bag (bags are emptied instead).
 */
public class BackpackCleaner extends TestItem {

	private static final String AC_CLEAR = "clear";

	{
		image = ItemSpriteSheet.BOMB;
		defaultAction = AC_CLEAR;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_CLEAR );
		return actions;
	}

	@Override
	public String actionName( String action, Hero hero ) {
		if (action.equals( AC_CLEAR )) return Messages.get( this, "ac_clear" );
		return super.actionName( action, hero );
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_CLEAR )) {
			confirm( () -> {
				int removed = clearPack( hero );
				GLog.p( Messages.get( BackpackCleaner.class, "cleared", removed ) );
			} );
		}
	}

	//throws away what the hero's pack holds but its test tools and bags; returns how many stacks
	public static int clearPack( Hero hero ) {
		int removed = clearBag( hero.belongings.backpack );
		Dungeon.quickslot.reset();
		Item.updateQuickslot();
		return removed;
	}

	private static int clearBag( Bag bag ) {
		int removed = 0;
		for (Item item : bag.items.toArray( new Item[0] )) {
			if (item instanceof Bag) {
				removed += clearBag( (Bag) item );
			} else if (!(item instanceof TestItem)) {
				bag.items.remove( item );
				item.onDetach();
				removed++;
			}
		}
		return removed;
	}
}
