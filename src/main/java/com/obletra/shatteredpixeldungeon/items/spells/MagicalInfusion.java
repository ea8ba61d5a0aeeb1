/*
 * Lets the hero pick an upgradable item from the pack and upgrades it once through
 * ScrollOfUpgrade's upgrade routine. Then one spell is spent, star particles show and a turn
 * passes.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * Upgrades one item the caster chooses, like a scroll of upgrade.
 */
public class MagicalInfusion extends Spell {

	{
		image = ItemSpriteSheet.MAGIC_INFUSE;
	}

	@Override
	protected void onCast( Hero hero ) {
		GameScene.selectItem( itemSelector );
	}

	private final WndBag.ItemSelector itemSelector = new ItemChoice() {

		@Override
		public boolean itemSelectable( Item item ) {
			// Items whose isUpgradable returns false, spells among them, cannot be picked.
			return item.isUpgradable();
		}

		@Override
		protected void onChoose( Item item ) {
			ScrollOfUpgrade.upgrade( item );

			// Spent only after the upgrade, once a valid item was chosen.
			useOne();

			curUser.sprite.emitter().start( Speck.factory( Speck.STAR ), 0.2f, 3 );
			curUser.sprite.operate( curUser.pos );
			curUser.spendAndNext( 1f );

			GLog.p( Messages.get( MagicalInfusion.class, "infuse", item.name() ) );
		}
	};

	@Override
	public int value() {
		return 60 * quantity;
	}
}
