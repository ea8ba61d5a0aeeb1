/*
 * Reading identifies the scroll first, then pools the unknown potion and scroll classes. It draws
 * up to KINDS of them at random without replacement and identifies each through a fresh instance,
 * logging its name. If nothing could be drawn, a single "nothing left" message is logged instead.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Reveals what several kinds of potion and scroll the reader does not know yet are.
 */
public class ScrollOfDivination extends ExoticScroll {

	/**
	 * At most this many classes are identified per read.
	 */
	private static final int KINDS = 4;

	{
		icon = ItemSpriteSheet.Icons.SCROLL_DIVINATE;
	}

	@Override
	public void doRead() {

		identify();

		ArrayList<Class<? extends Item>> unknown = new ArrayList<>();
		unknown.addAll( Potion.getUnknown() );
		unknown.addAll( Scroll.getUnknown() );

		int found = 0;
		while (found < KINDS && !unknown.isEmpty()) {
			// Removing the class at a random index means no class is drawn twice; with a pool of
			// 6, the loop stops after 4 draws.
			Class<? extends Item> cls = unknown.remove( Random.Int( unknown.size() ) );
			Item item = Reflection.newInstance( cls );
			// A class that cannot be instantiated is dropped without being counted. The loop still
			// ends, because the pool shrinks on every pass.
			if (item == null) continue;
			item.identify();
			GLog.i( Messages.get( this, "identify", item.name() ) );
			found++;
		}

		if (found == 0) {
			GLog.i( Messages.get( this, "nothing_left" ) );
		}

		readAnimation();
	}
}
