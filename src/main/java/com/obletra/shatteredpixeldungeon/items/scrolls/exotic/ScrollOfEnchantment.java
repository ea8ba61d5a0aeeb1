package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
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
			return Messages.get( ScrollOfEnchantment.class, "inv_title" );
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable( Item item ) {
			return item instanceof Weapon;
		}

		@Override
		public void onSelect( Item item ) {
			if (!(item instanceof Weapon)) {
				if (identifiedByUse) {
					readAnimation();
				} else {
					returnToPack();
				}
				return;
			}

			readAnimation();

			Weapon weapon = (Weapon) item;
			weapon.enchant();
			weapon.cursed = false;
			weapon.cursedKnown = true;

			curUser.sprite.emitter().start( Speck.factory( Speck.LIGHT ), 0.1f, 5 );
			GLog.p( Messages.get( ScrollOfEnchantment.class, "weapon", weapon.name() ) );
			updateQuickslot();
		}
	};
}
