package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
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
			return Messages.get( ScrollOfMetamorphosis.class, "inv_title" );
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable( Item item ) {
			return ScrollOfTransmutation.canTransmute( item ) && !item.isEquipped( curUser );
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

			Item result = ScrollOfTransmutation.changeItem( item );
			if (result == null) {
				GLog.w( Messages.get( ScrollOfTransmutation.class, "nothing" ) );
				if (identifiedByUse) {
					readAnimation();
				} else {
					returnToPack();
				}
				return;
			}

			readAnimation();
			item.detachAll( curUser.belongings.backpack );
			if (result.isUpgradable()) {
				result.upgrade();
			}
			result.identify();
			if (!result.collect( curUser.belongings.backpack )) {
				Dungeon.level.drop( result, curUser.pos ).sprite.drop();
			}
			curUser.sprite.emitter().start( Speck.factory( Speck.STAR ), 0.2f, 10 );
			GLog.p( Messages.get( ScrollOfTransmutation.class, "morph", result.name() ) );
		}
	};
}
