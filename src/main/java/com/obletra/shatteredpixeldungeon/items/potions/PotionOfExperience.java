/*
 * Drinking it identifies the kind, logs a message and passes hero.maxExp() to earnExp along with
 * this class; thrown, it keeps Potion's plain shatter.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Gives the drinker as much experience as its current level needs for the next one.
 */
public class PotionOfExperience extends Potion {

	{
		icon = ItemSpriteSheet.Icons.POTION_EXP;

		bones = true;

		// Doubles the factor handed to Talent.onPotionUsed when this potion is drunk or thrown.
		talentFactor = 2f;
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		GLog.p( Messages.get( this, "msg" ) );
		hero.earnExp( hero.maxExp(), getClass() );
	}

	@Override
	public int value() {
		// Known, a stack of 3 is worth 150; unknown, it falls back to Potion's 30 each, so 90.
		return isKnown() ? 50 * quantity : super.value();
	}

	@Override
	public int energyVal() {
		return isKnown() ? 10 * quantity : super.energyVal();
	}
}
