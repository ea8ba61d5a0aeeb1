package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

import java.util.ArrayList;

/**
 * Upgrades one item the caster chooses, like a scroll of upgrade.
 */
public class MagicalInfusion extends Item {

	public static final String AC_CAST = "CAST";

	{
		image = ItemSpriteSheet.MAGIC_INFUSE;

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
			return Messages.get( MagicalInfusion.class, "prompt" );
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable( Item item ) {
			return item.isUpgradable();
		}

		@Override
		public void onSelect( Item item ) {
			if (item == null || !item.isUpgradable()) {
				return;
			}

			ScrollOfUpgrade.upgrade( item );

			curItem.detach( curUser.belongings.backpack );
			Catalog.countUse( MagicalInfusion.class );

			curUser.sprite.emitter().start( Speck.factory( Speck.STAR ), 0.2f, 3 );
			curUser.sprite.operate( curUser.pos );
			curUser.spendAndNext( 1f );

			GLog.p( Messages.get( MagicalInfusion.class, "infuse", item.name() ) );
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
		return 60 * quantity;
	}
}
