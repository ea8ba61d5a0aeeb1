/*
 * Drinking does not use the potion at once. drink records the hero and this potion in curUser and
 * curItem and opens an item picker, and only the selector's onSelect marks the chosen weapon,
 * removes the potion, and spends the hero's turn. The picker offers only weapons whose
 * masteryPotionBonus flag is still false. onSelect checks this again and returns early for a null,
 * non-weapon or already mastered item, which leaves the potion unspent.
 */
package com.obletra.shatteredpixeldungeon.items.potions.exotic;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.audio.Sample;

/**
 * Drunk while choosing a weapon: the hero masters that weapon, which lowers its strength
 * requirement for good. A weapon can be mastered once; cancelling the choice keeps the potion.
 */
public class PotionOfMastery extends Potion {

	{
		image = ItemSpriteSheet.EXOTIC_CRYSTALS;
		icon = ItemSpriteSheet.Icons.POTION_MASTERY;

		unique = true;

		talentFactor = 2f;
	}

	@Override
	public void reset() {
		image = ItemSpriteSheet.EXOTIC_CRYSTALS;
		color = "crystal";
	}

	@Override
	public void drink( final Hero hero ) {
		// onSelect runs later and reads these two fields, so they must be set before the picker
		// opens.
		curUser = hero;
		curItem = this;
		GameScene.selectItem( itemSelector );
	}

	protected WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

		@Override
		public String textPrompt() {
			return Messages.get( PotionOfMastery.class, "prompt" );
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable( Item item ) {
			// Everything except unmastered weapons is unselectable in the picker.
			return item instanceof Weapon && !((Weapon) item).masteryPotionBonus;
		}

		@Override
		public void onSelect( Item item ) {
			// The picker's filter is not relied on here: a null, any non-weapon, or a weapon
			// already mastered returns before anything is spent.
			if (!(item instanceof Weapon) || ((Weapon) item).masteryPotionBonus) {
				return;
			}

			Weapon weapon = (Weapon) item;
			weapon.masteryPotionBonus = true;
			GLog.p( Messages.get( PotionOfMastery.class, "weapon_easy", weapon.name() ) );

			// The potion is taken only after the flag is set, so it is used up only by a real
			// mastery.
			curItem.detach( curUser.belongings.backpack );
			Catalog.countUse( PotionOfMastery.class );

			curUser.sprite.operate( curUser.pos );
			curUser.sprite.emitter().burst( Speck.factory( Speck.STAR ), 12 );
			Sample.INSTANCE.play( Assets.Sounds.DRINK );
			// The choice costs the hero one turn.
			curUser.spendAndNext( 1f );

			updateQuickslot();
		}
	};

	@Override
	public int value() {
		return 50 * quantity;
	}

	@Override
	public int energyVal() {
		return 10 * quantity;
	}
}
