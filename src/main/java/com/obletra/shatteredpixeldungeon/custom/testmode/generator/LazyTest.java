/*
 * Gives the hero quick test boosts. GIVE opens a window of five options, and the chosen index goes
 * to apply, which changes the hero at once.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;

/**
 * Test-mode shortcut for a lazy tester: GIVE offers quick changes to the hero: identify all
 * carried items, gain a level, gain a point of strength, get 1000 gold, or be fully healed and
 * fed.
 */
public class LazyTest extends TestGenerator {

	{
		image = ItemSpriteSheet.SCROLL_HOLDER;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );
		curUser = hero;
		curItem = this;

		if (action.equals( AC_GIVE )) {
			final Hero user = hero;
			GameScene.show( new WndOptions(
					Messages.get( this, "name" ),
					Messages.get( this, "prompt" ),
					Messages.get( this, "opt_identify" ),
					Messages.get( this, "opt_level" ),
					Messages.get( this, "opt_strength" ),
					Messages.get( this, "opt_gold" ),
					Messages.get( this, "opt_heal" ) ) {
				@Override
				public void onSelect( int index ) {
					// The index follows the option order: 0 identify, 1 level, 2 strength, 3 gold,
					// 4 heal. Any other index matches no case and changes nothing.
					apply( user, index );
				}
			} );
		}
	}

	private static void apply( Hero hero, int option ) {
		switch (option) {
			case 0:
				for (Item item : hero.belongings) {
					item.identify();
				}
				GLog.p( Messages.get( LazyTest.class, "identified" ) );
				break;
			case 1:
				// Grants exactly the experience left to the next level: with maxExp 20 and exp 5
				// the hero earns 15.
				hero.earnExp( hero.maxExp() - hero.exp, LazyTest.class );
				break;
			case 2:
				hero.STR++;
				GLog.p( Messages.get( LazyTest.class, "strength", hero.STR() ) );
				break;
			case 3:
				Item gold = new Gold( 1000 );
				// When the pack cannot take the gold, it is dropped on the hero's cell and its
				// sprite plays the drop animation.
				if (!gold.doPickUp( hero )) {
					Dungeon.level.drop( gold, hero.pos ).sprite.drop();
				}
				break;
			case 4:
				hero.HP = hero.HT;
				// affect adds the hunger buff if it is missing, then satisfy is given the full
				// STARVING amount.
				Buff.affect( hero, Hunger.class ).satisfy( Hunger.STARVING );
				GLog.p( Messages.get( LazyTest.class, "healed" ) );
				break;
		}
	}
}
