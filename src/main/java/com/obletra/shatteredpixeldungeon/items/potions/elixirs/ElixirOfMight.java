package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * Gives the drinker one point of strength for good and a boost of maximum health that wears off
 * as the drinker gains levels.
 */
public class ElixirOfMight extends Elixir {

	{
		image = ItemSpriteSheet.ELIXIR_MIGHT;

		unique = true;

		talentFactor = 2f;
	}

	@Override
	public void apply( Hero hero ) {
		identify();

		hero.STR++;

		Buff.affect( hero, HTBoost.class ).startLvl = hero.lvl;
		hero.updateHT( true );

		hero.sprite.showStatusWithIcon( CharSprite.POSITIVE, "1", FloatingText.STRENGTH );
		GLog.p( Messages.get( this, "msg", hero.STR() ) );

		Badges.validateStrengthAttained();
		Badges.validateDuelistUnlock();
	}

	@Override
	public int value() {
		return 80 * quantity;
	}

	/**
	 * Extra maximum health: LEVELS levels' worth of PER_LEVEL health at first, one level's worth
	 * less for each level the hero gains after drinking, gone after LEVELS levels.
	 */
	public static class HTBoost extends Buff {

		private static final int LEVELS = 5;
		private static final int PER_LEVEL = 4;

		{
			type = buffType.POSITIVE;
		}

		//the hero level when the elixir was drunk
		private int startLvl = -1;

		private int levelsLeft() {
			if (!(target instanceof Hero) || startLvl < 0) {
				return LEVELS;
			}
			return Math.max( 0, LEVELS - (((Hero) target).lvl - startLvl) );
		}

		public int boost() {
			return PER_LEVEL * levelsLeft();
		}

		@Override
		public boolean act() {
			if (levelsLeft() <= 0) {
				detach();
				if (target instanceof Hero) {
					((Hero) target).updateHT( false );
				}
			} else {
				spend( TICK );
			}
			return true;
		}

		@Override
		public String iconTextDisplay() {
			return Integer.toString( levelsLeft() );
		}

		@Override
		public String desc() {
			return Messages.get( this, "desc", boost(), levelsLeft() );
		}

		private static final String START_LVL = "start_lvl";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( START_LVL, startLvl );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			startLvl = bundle.getInt( START_LVL );
		}
	}
}
