package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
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

	//reading an unknown scroll identifies it, so cancelling the choice then still uses it up
	private boolean identifiedByUse = false;

	@Override
	public void doRead() {
		identifiedByUse = !isKnown();
		identify();
		GameScene.selectItem( itemSelector );
	}

	private final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

		@Override
		public String textPrompt() {
			return Messages.get( ScrollOfIdentify.class, "inv_title" );
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable( Item item ) {
			return !item.isIdentified();
		}

		@Override
		public void onSelect( Item item ) {
			if (item == null) {
				if (identifiedByUse) {
					readAnimation();
				} else {
					returnToPack();
				}
				return;
			}

			readAnimation();
			curUser.sprite.emitter().burst( Speck.factory( Speck.LIGHT ), 6 );
			item.identify();
			GLog.i( Messages.get( ScrollOfIdentify.class, "it_is", item.title() ) );
		}
	};

	@Override
	public int value() {
		return isKnown() ? 30 * quantity : super.value();
	}
}
