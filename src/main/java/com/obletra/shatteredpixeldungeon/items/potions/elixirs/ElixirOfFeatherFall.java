package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Makes the drinker light as a feather for a while: a fall into a chasm lands softly, without
 * damage or crippling.
 */
public class ElixirOfFeatherFall extends Elixir {

	{
		image = ItemSpriteSheet.ELIXIR_FEATHER;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		Buff.append( hero, FeatherBuff.class, FeatherBuff.DURATION );
		hero.sprite.emitter().burst( Speck.factory( Speck.STEAM ), 10 );
		GLog.p( Messages.get( this, "light" ) );
	}

	@Override
	public int value() {
		return 40 * quantity;
	}

	/**
	 * Softens falls while it lasts. Every fall it softens uses up ten of its turns.
	 */
	public static class FeatherBuff extends FlavourBuff {

		public static final float DURATION = 50f;

		//the turns one softened fall costs
		private static final float FALL_COST = 10f;

		{
			type = buffType.POSITIVE;
		}

		public void processFall() {
			if (cooldown() <= FALL_COST) {
				detach();
			} else {
				spend( -FALL_COST );
			}
		}

		@Override
		public String desc() {
			return Messages.get( this, "desc", dispTurns() );
		}
	}
}
