package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * Turns one item the reader chooses into another item of the same family (a weapon into another
 * weapon, a potion into another potion...). Levels and stack sizes carry over; a curse does not.
 */
public class ScrollOfTransmutation extends Scroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_TRANSMUTE;

		bones = true;

	}

	@Override
	public void doRead() {
		readForItem( itemSelector );
	}

	//whether the item belongs to a family it can change within
	public static boolean canTransmute( Item item ) {
		Generator.Category cat = Generator.Category.forItem( item );
		return cat != null
				&& cat != Generator.Category.GOLD
				&& cat != Generator.Category.FOOD
				&& !item.unique
				&& !(item instanceof Bag);
	}

	//a different item of the same family, or null when the family has no other kind
	public static Item changeItem( Item item ) {
		Generator.Category cat = Generator.Category.forItem( item );
		if (cat == null) {
			return null;
		}

		Item result = null;
		for (int tries = 0; tries < 20; tries++) {
			Item candidate = Generator.randomUsingDefaults( cat );
			if (candidate != null && candidate.getClass() != item.getClass()) {
				result = candidate;
				break;
			}
		}
		if (result == null) {
			return null;
		}

		if (result.isUpgradable()) {
			result.level( Math.max( 0, item.level() ) );
		}
		result.cursed = false;
		if (result instanceof Weapon && ((Weapon) result).hasCurseEnchant()) {
			((Weapon) result).enchant( null );
		}
		if (result instanceof Armor && ((Armor) result).hasCurseGlyph()) {
			((Armor) result).inscribe( null );
		}
		if (result.stackable) {
			result.quantity( item.quantity() );
		}
		return result;
	}

	//swaps the item in the pack (or on the hero) for what it turned into
	public static boolean transmute( Hero hero, Item item ) {
		Item result = changeItem( item );
		if (result == null) {
			return false;
		}

		boolean equipped = item.isEquipped( hero );
		if (equipped) {
			//a worn item is taken off first; it goes back on as a new item
			if (!(item instanceof EquipableItem)
					|| !((EquipableItem) item).doUnequip( hero, false, false )) {
				return false;
			}
		} else {
			item.detachAll( hero.belongings.backpack );
		}

		result.identify();
		if (!result.collect( hero.belongings.backpack )) {
			Dungeon.level.drop( result, hero.pos ).sprite.drop();
		}
		if (equipped && result instanceof EquipableItem) {
			((EquipableItem) result).doEquip( hero );
		}

		GLog.p( Messages.get( ScrollOfTransmutation.class, "morph", result.name() ) );
		return true;
	}

	private final WndBag.ItemSelector itemSelector = new ItemChoice() {

		@Override
		public boolean itemSelectable( Item item ) {
			return canTransmute( item );
		}

		@Override
		protected void onChoose( Item item ) {
			if (transmute( curUser, item )) {
				readAnimation();
				curUser.sprite.emitter().start( Speck.factory( Speck.STAR ), 0.2f, 10 );
			} else {
				GLog.w( Messages.get( ScrollOfTransmutation.class, "nothing" ) );
				cancelChoice();
			}
		}
	};

	@Override
	public int value() {
		return isKnown() ? 50 * quantity : super.value();
	}
}
