/*
 * Reading goes through readForItem, which identifies this scroll kind and opens the pack. The
 * selector offers only unidentified items. Choosing one spends the turn, bursts light, identifies
 * the item and logs its new title.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * Reveals everything about one item the reader chooses: its level, its curse and its kind.
 */
public class ScrollOfIdentify extends Scroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_IDENTIFY;

		bones = true;
	}

	@Override
	public void doRead() {
		readForItem( itemSelector );
	}

	private final WndBag.ItemSelector itemSelector = new ItemChoice() {

		@Override
		public boolean itemSelectable( Item item ) {
			return !item.isIdentified();
		}

		@Override
		protected void onChoose( Item item ) {
			// readAnimation spends the reading turn before the item is identified; closing the
			// window instead goes through cancelChoice.
			readAnimation();
			curUser.sprite.emitter().burst( Speck.factory( Speck.LIGHT ), 6 );
			item.identify();
			GLog.i( Messages.get( ScrollOfIdentify.class, "it_is", item.title() ) );
		}
	};

	@Override
	public int value() {
		// Both branches give 30 per scroll, matching Scroll.value().
		return isKnown() ? 30 * quantity : super.value();
	}
}
