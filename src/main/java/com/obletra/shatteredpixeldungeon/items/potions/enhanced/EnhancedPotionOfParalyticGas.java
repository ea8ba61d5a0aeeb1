/*
 * This potion works only when thrown. Shattering splashes the cell and, if the hero sees it,
 * identifies the potion with sound and a speck burst. It then hands the cell to WhirlwindEffect,
 * which pulls nearby chars and paralyzes them.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

public class EnhancedPotionOfParalyticGas extends EnhancedPotion {
	{
		icon = ItemSpriteSheet.Icons.POTION_ENH_PARAGAS;
	}

	@Override
	public void shatter( int cell ) {
		splash(cell);
		if (Dungeon.level.heroFOV[cell]) {
			identify();
			Sample.INSTANCE.play(Assets.Sounds.SHATTER);
			Sample.INSTANCE.play(Assets.Sounds.BLAST, 0.7f, 1.35f);
			CellEmitter.center(cell).burst(Speck.factory(7), 12);
		}
		// The whirlwind runs whether or not the cell is visible, and this potion is passed as the
		// damage source for pull impacts.
		WhirlwindEffect.apply(cell, this);
	}
}
