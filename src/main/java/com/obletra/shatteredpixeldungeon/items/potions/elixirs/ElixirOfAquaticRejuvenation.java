/*
 * Drinking identifies the elixir, gives the hero an AquaHealing buff holding a healing pool of one
 * and a half times its maximum health, and logs a message. From then on the buff works alone: on
 * each of its turns it heals from the pool while the target stands in water, it leaves once the
 * pool is empty, and it saves what is left so a reloaded game carries on.
 */
package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * Lets the drinker heal while standing in water, up to a large total.
 */
public class ElixirOfAquaticRejuvenation extends Elixir {

	{
		image = ItemSpriteSheet.ELIXIR_AQUA;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		// A hero with HT 80 gets a pool of round(80 * 1.5) = 120.
		Buff.affect( hero, AquaHealing.class ).set( Math.round( hero.HT * 1.5f ) );
		GLog.p( Messages.get( this, "msg" ) );
	}

	@Override
	public int value() {
		return 60 * quantity;
	}

	/**
	 * Heals its target each turn it stands (not flies) in water: a fiftieth of its maximum
	 * health, at least 1, until the total given runs out.
	 */
	public static class AquaHealing extends Buff {

		{
			type = buffType.POSITIVE;
		}

		private int left;

		public void set( int amount ) {
			// Keeps the larger of the two amounts instead of adding them, so drinking again never
			// shrinks a pool already running. For example, 50 left and 120 offered gives 120.
			if (amount > left) left = amount;
		}

		@Override
		public boolean act() {

			if (!target.flying && Dungeon.level.water[target.pos] && target.HP < target.HT) {
				// Heals HT/50 each turn, but never less than 1, and never more than the pool or
				// the missing health. For example, with HT 120, HP 119 and 30 left, the heal is
				// min(30, 2) = 2, then min(2, 1) = 1.
				int heal = Math.min( left, Math.max( 1, target.HT / 50 ) );
				heal = Math.min( heal, target.HT - target.HP );
				target.HP += heal;
				left -= heal;
				if (target.sprite != null) {
					target.sprite.emitter().burst( Speck.factory( Speck.HEALING ), 1 );
				}
			}

			// The pool drains only by healing, so when the target is out of water or at full
			// health the buff keeps waiting turn by turn.
			if (left <= 0) {
				detach();
			} else {
				spend( TICK );
			}
			return true;
		}

		@Override
		public String iconTextDisplay() {
			return Integer.toString( left );
		}

		@Override
		public String desc() {
			return Messages.get( this, "desc", left );
		}

		private static final String LEFT = "left";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( LEFT, left );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			left = bundle.getInt( LEFT );
		}
	}
}
