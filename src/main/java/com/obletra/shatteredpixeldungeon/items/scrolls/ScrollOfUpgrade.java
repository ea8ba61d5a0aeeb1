/*
 * Reading opens an item selector that offers only upgradable items. Choosing one plays the read
 * animation and runs upgrade, which raises the item by one level, marks its level and curse as
 * known, and refreshes the quickslot. upgrade is public static, so code outside the selector can
 * apply the same upgrade. When known, the scroll is worth 50 gold and 10 energy each.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * Raises the level of one upgradable item the reader chooses by one and reveals the item's level
 * and curse.
 */
public class ScrollOfUpgrade extends Scroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_UPGRADE;

		unique = true;

		bones = true;
	}

	@Override
	public void doRead() {
		readForItem( itemSelector );
	}

	//the upgrade itself, as the scroll does it
	public static Item upgrade( Item item ) {
		// The flags are set on the item that upgrade() returns, which need not be the argument.
		Item upgraded = item.upgrade();
		upgraded.levelKnown = true;
		upgraded.cursedKnown = true;
		updateQuickslot();
		return upgraded;
	}

	private final WndBag.ItemSelector itemSelector = new ItemChoice() {

		@Override
		public boolean itemSelectable( Item item ) {
			return item.isUpgradable();
		}

		@Override
		protected void onChoose( Item item ) {
			readAnimation();
			// The message below reads item.name() after the upgrade, so it shows the raised level
			// once the level is known.
			upgrade( item );
			curUser.sprite.emitter().start( Speck.factory( Speck.STAR ), 0.2f, 3 );
			GLog.p( Messages.get( ScrollOfUpgrade.class, "looks_better", item.name() ) );
		}
	};

	@Override
	public int value() {
		return isKnown() ? 50 * quantity : super.value();
	}

	@Override
	public int energyVal() {
		// When known, the energy is 10 per scroll, so a stack of 2 gives 20; an unknown scroll
		// uses Scroll's value.
		return isKnown() ? 10 * quantity : super.energyVal();
	}
}
