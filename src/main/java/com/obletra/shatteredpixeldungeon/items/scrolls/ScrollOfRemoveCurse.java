/*
 * Reading goes through readForItem, which opens the pack; the selector offers only items
 * uncursable() accepts. Choosing one spends the turn in readAnimation, then calls uncurse() and
 * logs whether anything was lifted. Both static methods take the item as an argument, so they can
 * be called without reading a scroll.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.ShadowParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * Lifts the curse off one item the reader chooses (a curse enchantment of a weapon included).
 */
public class ScrollOfRemoveCurse extends Scroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_REMCURSE;
	}

	@Override
	public void doRead() {
		readForItem( itemSelector );
	}

	//whether the item carries a curse the scroll can lift
	public static boolean uncursable( Item item ) {
		// A cursed item qualifies when its curse is known or it is not yet identified; a cursed,
		// identified item with an unknown curse fails this test and can only pass the weapon check
		// below.
		if (item.cursed && (item.cursedKnown || !item.isIdentified())) {
			return true;
		}
		// A weapon with a curse enchantment qualifies even when the item itself is not flagged
		// cursed.
		return item instanceof Weapon && ((Weapon) item).hasCurseEnchant();
	}

	//lifts the curse of the item; true when there was one
	public static boolean uncurse( Hero hero, Item item ) {
		boolean procced = false;

		if (item.cursed) {
			item.cursed = false;
			procced = true;
		}
		// Removing the enchantment with enchant(null) clears a curse enchant; a weapon can have
		// both its flag and its enchant lifted in one call.
		if (item instanceof Weapon && ((Weapon) item).hasCurseEnchant()) {
			((Weapon) item).enchant( null );
			procced = true;
		}
		// cursedKnown is set even when nothing was lifted, so the item's curse state counts as
		// known afterwards.
		item.cursedKnown = true;

		// The shadow effect needs something lifted and a hero with a sprite; a null hero is
		// allowed and only skips the effect.
		if (procced && hero != null && hero.sprite != null) {
			hero.sprite.emitter().start( ShadowParticle.UP, 0.05f, 10 );
		}
		updateQuickslot();
		return procced;
	}

	private final WndBag.ItemSelector itemSelector = new ItemChoice() {

		@Override
		public boolean itemSelectable( Item item ) {
			return uncursable( item );
		}

		@Override
		protected void onChoose( Item item ) {
			// readAnimation runs before uncurse, so the turn is spent even when nothing turns out
			// to be lifted.
			readAnimation();
			if (uncurse( curUser, item )) {
				GLog.p( Messages.get( ScrollOfRemoveCurse.class, "cleansed" ) );
			} else {
				GLog.i( Messages.get( ScrollOfRemoveCurse.class, "not_cleansed" ) );
			}
		}
	};

	@Override
	public int value() {
		return isKnown() ? 30 * quantity : super.value();
	}
}
