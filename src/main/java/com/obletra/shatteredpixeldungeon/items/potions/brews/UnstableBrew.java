/*
 * Each drink or throw makes a fresh random potion and hands the hero or the cell to it.
 * Potion.drink and Potion.onThrow still run on this brew, so the catalog count and the talent roll
 * use the brew's own class and factors, not the chosen potion's. It extends Potion, not Brew, so
 * drinking stays its default action.
 */
package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfFrost;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHaste;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfInvisibility;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLevitation;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLiquidFlame;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfMindVision;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfParalyticGas;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfPurity;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfToxicGas;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

/**
 * A brew that acts as a random potion each time: drunk, one of the potions meant for drinking;
 * thrown, one of the potions meant for throwing.
 */
public class UnstableBrew extends Potion {

	private static final Class<?>[] drinkEffects = {
			PotionOfHealing.class, PotionOfMindVision.class, PotionOfHaste.class,
			PotionOfInvisibility.class, PotionOfLevitation.class, PotionOfPurity.class };

	private static final Class<?>[] throwEffects = {
			PotionOfToxicGas.class, PotionOfParalyticGas.class, PotionOfLiquidFlame.class,
			PotionOfFrost.class, PotionOfLevitation.class, PotionOfPurity.class };

	{
		image = ItemSpriteSheet.BREW_UNSTABLE;
	}

	/**
	 * Potion's constructor calls reset, so this override keeps the run's colour handler from
	 * giving the brew a coloured bottle or name.
	 */
	@Override
	public void reset() {
		image = ItemSpriteSheet.BREW_UNSTABLE;
		color = "brew";
	}

	//a random potion of the list, anonymous so that using it identifies nothing
	private static Potion randomPotion( Class<?>[] kinds ) {
		Potion p = (Potion) Reflection.newInstance( Random.element( kinds ) );
		// Anonymizing also makes the chosen potion's splashColor the fixed 0x00AAFF.
		p.anonymize();
		return p;
	}

	@Override
	public void apply( Hero hero ) {
		// Drunk, it picks from six potions, for instance Levitation lifts the drinker.
		randomPotion( drinkEffects ).apply( hero );
	}

	@Override
	public void shatter( int cell ) {
		// Thrown, it picks from six potions; Levitation here becomes confusion gas and Purity
		// clears nearby gases.
		randomPotion( throwEffects ).shatter( cell );
	}

	@Override
	public int value() {
		return 40 * quantity;
	}

	@Override
	public int energyVal() {
		return 8 * quantity;
	}
}
