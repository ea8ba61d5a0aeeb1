package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.EnergyParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * Turns a stack the caster chooses into its worth: the gold a shop would pay and the alchemical
 * energy it holds.
 */
public class Alchemize extends Item {

	public static final String AC_CAST = "CAST";

	{
		image = ItemSpriteSheet.ALCHEMIZE;

		stackable = true;
		defaultAction = AC_CAST;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_CAST );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_CAST )) {
			curUser = hero;
			curItem = this;
			GameScene.selectItem( itemSelector );
		}
	}

	private final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

		@Override
		public String textPrompt() {
			return Messages.get( Alchemize.class, "prompt" );
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable( Item item ) {
			return !(item instanceof Alchemize) && !item.unique && !item.isEquipped( curUser )
					&& (item.value() > 0 || item.energyVal() > 0);
		}

		@Override
		public void onSelect( Item item ) {
			if (item == null || !itemSelectable( item )) {
				return;
			}

			int gold = item.value();
			int energy = item.energyVal();
			item.detachAll( curUser.belongings.backpack );

			Dungeon.gold += gold;
			Dungeon.energy += energy;

			curItem.detach( curUser.belongings.backpack );
			Catalog.countUse( Alchemize.class );

			curUser.sprite.operate( curUser.pos );
			curUser.sprite.centerEmitter().burst( EnergyParticle.FACTORY, 8 );
			Sample.INSTANCE.play( "sounds/gold.mp3" );
			curUser.spendAndNext( 1f );

			GLog.p( Messages.get( Alchemize.class, "done", item.name(), gold, energy ) );
			updateQuickslot();
		}
	};

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 40 * quantity;
	}
}
