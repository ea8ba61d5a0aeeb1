/*
 * Swaps one potion, scroll, seed or runestone for another of its family, chosen by
 * ScrollOfTransmutation.changeItem. Only one item is taken from the chosen stack. If no
 * replacement comes back, that item is returned and the spell is kept; otherwise the single result
 * goes into the pack and one spell is spent.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.items.stones.Runestone;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * Turns one potion, scroll, seed or runestone the caster chooses into a random other one of the
 * same family.
 */
public class Recycle extends Spell {

	{
		image = ItemSpriteSheet.RECYCLE;
	}

	@Override
	protected void onCast( Hero hero ) {
		GameScene.selectItem( itemSelector );
	}

	private static boolean recyclable( Item item ) {
		// Both tests must pass: the item must be one of these four kinds, and
		// ScrollOfTransmutation.canTransmute must accept it.
		return (item instanceof Potion || item instanceof Scroll || item instanceof Plant.Seed || item instanceof Runestone)
				&& ScrollOfTransmutation.canTransmute( item );
	}

	private final WndBag.ItemSelector itemSelector = new ItemChoice() {

		@Override
		public boolean itemSelectable( Item item ) {
			return recyclable( item );
		}

		@Override
		protected void onChoose( Item item ) {
			// Detaching splits off one item, so picking a stack of 5 potions changes just one and
			// leaves 4.
			Item one = item.detach( curUser.belongings.backpack );
			Item result = ScrollOfTransmutation.changeItem( one );
			if (result == null) {
				//nothing to change it into: the item stays as it was
				if (!one.collect( curUser.belongings.backpack )) {
					Dungeon.level.drop( one, curUser.pos ).sprite.drop();
				}
				GLog.w( Messages.get( ScrollOfTransmutation.class, "nothing" ) );
				return;
			}
			// The result is forced to a count of 1, so one item in gives exactly one item out.
			result.quantity( 1 );
			// A full pack drops the result at the hero's feet.
			if (!result.collect( curUser.belongings.backpack )) {
				Dungeon.level.drop( result, curUser.pos ).sprite.drop();
			}

			useOne();

			curUser.sprite.emitter().start( Speck.factory( Speck.STAR ), 0.2f, 3 );
			curUser.sprite.operate( curUser.pos );
			curUser.spendAndNext( 1f );

			GLog.p( Messages.get( Recycle.class, "recycled", result.name() ) );
		}
	};

	@Override
	public int value() {
		return 40 * quantity;
	}
}
