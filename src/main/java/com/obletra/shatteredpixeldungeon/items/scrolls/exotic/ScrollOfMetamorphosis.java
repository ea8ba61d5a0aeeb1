/*
 * Reading opens a selector built on ScrollOfTransmutation.canTransmute, limited to items the
 * reader is not wearing. changeItem picks the replacement. If it gives nothing, a warning is
 * logged and the choice is cancelled. Otherwise the whole stack is removed, an upgradable result
 * is raised one more level, and the result is identified and put in the pack, or on the floor if
 * the pack will not take it.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * A deeper transmutation: the item the reader chooses turns into another of its family, and an
 * upgradable result comes out one level higher.
 */
public class ScrollOfMetamorphosis extends ExoticScroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_METAMORPH;
	}

	@Override
	public void doRead() {
		readForItem( itemSelector );
	}

	private final WndBag.ItemSelector itemSelector = new ItemChoice() {

		@Override
		public boolean itemSelectable( Item item ) {
			// Leaving out equipped items means this path never needs the unequip and re-equip
			// steps that transmute performs.
			return ScrollOfTransmutation.canTransmute( item ) && !item.isEquipped( curUser );
		}

		@Override
		protected void onChoose( Item item ) {
			Item result = ScrollOfTransmutation.changeItem( item );
			// On failure nothing has been detached, and cancelChoice is called.
			if (result == null) {
				GLog.w( Messages.get( ScrollOfTransmutation.class, "nothing" ) );
				cancelChoice();
				return;
			}

			readAnimation();
			// detachAll removes the whole stack; changeItem has already copied the quantity onto a
			// stackable result.
			item.detachAll( curUser.belongings.backpack );
			if (result.isUpgradable()) {
				// changeItem has already copied the old level, so a +2 item comes out at +3.
				result.upgrade();
			}
			result.identify();
			if (!result.collect( curUser.belongings.backpack )) {
				// If collect fails, the result is dropped on the reader's cell.
				Dungeon.level.drop( result, curUser.pos ).sprite.drop();
			}
			curUser.sprite.emitter().start( Speck.factory( Speck.STAR ), 0.2f, 10 );
			GLog.p( Messages.get( ScrollOfTransmutation.class, "morph", result.name() ) );
		}
	};
}
