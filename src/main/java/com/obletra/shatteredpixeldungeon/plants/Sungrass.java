package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.watabou.utils.Bundle;

/**
 * Its warmth heals whoever treads on it, for as long as they stay on its cell.
 */
public class Sungrass extends Plant {

	{
		image = 3;
	}

	@Override
	public void activate( Char ch ) {
		if (ch != null) {
			Buff.affect( ch, Health.class ).boost( ch.HT );
		}
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 0 );

			plantClass = Sungrass.class;
		}
	}

	/**
	 * Healing bound to one cell: every turn it restores (HT + 40) / 150 health, up to the pool it
	 * was given, and ends as soon as its bearer steps off the cell.
	 */
	public static class Health extends Buff {

		private static final float STEP = 1f;

		{
			type = buffType.POSITIVE;
			announced = true;
		}

		private int pos = -1;
		private float partialHeal;
		private int level;

		@Override
		public boolean act() {
			if (target.pos != pos) {
				detach();
				return true;
			}

			partialHeal += (target.HT + 40) / 150f;
			int heal = (int) partialHeal;
			partialHeal -= heal;

			heal = Math.min( heal, level );
			if (heal > 0 && target.HP < target.HT) {
				target.HP = Math.min( target.HT, target.HP + heal );
				level -= heal;
			} else if (target.HP >= target.HT && target instanceof Hero) {
				// full health: the warmth is spent
				level = 0;
			}

			if (level <= 0) {
				detach();
			} else {
				spend( STEP );
			}
			return true;
		}

		// raises the healing left to the given amount, on the bearer's present cell
		public void boost( int amount ) {
			if (target != null) {
				level = Math.max( level, amount );
				pos = target.pos;
			}
		}

		private static final String POS     = "pos";
		private static final String PARTIAL = "partial_heal";
		private static final String LEVEL   = "level";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( POS, pos );
			bundle.put( PARTIAL, partialHeal );
			bundle.put( LEVEL, level );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			pos = bundle.getInt( POS );
			partialHeal = bundle.getFloat( PARTIAL );
			level = bundle.getInt( LEVEL );
		}
	}
}
