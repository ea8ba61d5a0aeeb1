/*
 * Casting opens an item selector. It accepts any item that is not this spell, not unique, not
 * equipped, and worth gold or energy. Choosing one removes the whole stack and adds its value() to
 * the gold and its energyVal() to the energy. It then uses up one spell, plays the effects and
 * sound, spends one turn, logs the totals and refreshes the quickslot.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.EnergyParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.audio.Sample;

/**
 * Turns a stack the caster chooses into its worth: the gold a shop would pay and the alchemical
 * energy it holds.
 */
public class Alchemize extends Spell {

	{
		image = ItemSpriteSheet.ALCHEMIZE;
	}

	@Override
	protected void onCast( Hero hero ) {
		GameScene.selectItem( itemSelector );
	}

	private final WndBag.ItemSelector itemSelector = new ItemChoice() {

		@Override
		public boolean itemSelectable( Item item ) {
			// Items that are worth neither gold nor energy are left out, since converting them
			// would gain nothing.
			return !(item instanceof Alchemize) && !item.unique && !item.isEquipped( curUser )
					&& (item.value() > 0 || item.energyVal() > 0);
		}

		@Override
		protected void onChoose( Item item ) {
			// Both amounts are read before detachAll. The scroll classes shown price by quantity,
			// so these totals cover the whole stack.
			int gold = item.value();
			int energy = item.energyVal();
			item.detachAll( curUser.belongings.backpack );

			Dungeon.gold += gold;
			Dungeon.energy += energy;

			// The spell is used up only here in onChoose, after an item has been chosen.
			useOne();

			curUser.sprite.operate( curUser.pos );
			curUser.sprite.centerEmitter().burst( EnergyParticle.FACTORY, 8 );
			Sample.INSTANCE.play( "sounds/gold.mp3" );
			// The conversion costs the caster one turn.
			curUser.spendAndNext( 1f );

			GLog.p( Messages.get( Alchemize.class, "done", item.name(), gold, energy ) );
			updateQuickslot();
		}
	};

	@Override
	public int value() {
		// The spell sells for a flat 40 each.
		return 40 * quantity;
	}
}
