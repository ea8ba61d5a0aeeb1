/*
 * Reading opens an item selector limited to weapons. Choosing one plays the animation and calls
 * the no-argument enchant. The weapon's curse flag is then cleared and marked as known, the
 * enchanting effect and a message are shown, and the quickslot is refreshed.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.effects.Enchanting;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * Gives one weapon the reader chooses a new enchantment (other than the one it has), lifting a
 * curse enchantment if it had one.
 */
public class ScrollOfEnchantment extends ExoticScroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_ENCHANT;

		unique = true;
	}

	@Override
	public void doRead() {
		readForItem( itemSelector );
	}

	private final WndBag.ItemSelector itemSelector = new ItemChoice() {

		@Override
		public boolean itemSelectable( Item item ) {
			// Any Weapon is selectable; its level, enchantment or curse state is not checked.
			return item instanceof Weapon;
		}

		@Override
		protected void onChoose( Item item ) {
			readAnimation();

			Weapon weapon = (Weapon) item;
			weapon.enchant();
			// Clearing cursed and setting cursedKnown after enchant makes the weapon show as known
			// to be uncursed.
			weapon.cursed = false;
			weapon.cursedKnown = true;

			curUser.sprite.emitter().start( Speck.factory( Speck.LIGHT ), 0.1f, 5 );
			Enchanting.show( curUser, weapon );
			GLog.p( Messages.get( ScrollOfEnchantment.class, "weapon", weapon.name() ) );
			// The refresh comes after all the changes, so the quickslot shows the weapon's new
			// state.
			updateQuickslot();
		}
	};
}
