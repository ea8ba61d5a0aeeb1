/*
 * Both paths identify the kind: apply puts a Levitation buff on the drinker, shatter splashes the
 * cell and seeds confusion gas there. The gas is seeded whether or not the hero sees the cell;
 * only identifying and the two sounds need the hero to see it.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ConfusionGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * Drunk, the drinker floats over chasms, traps and water for a while. Shattered, the lifting
 * vapour spreads as a confusing gas.
 */
public class PotionOfLevitation extends Potion {

	{
		icon = ItemSpriteSheet.Icons.POTION_LEVITATE;
	}

	@Override
	public void shatter( int cell ) {

		splash( cell );
		if (Dungeon.level.heroFOV[cell]) {
			identify();

			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
			Sample.INSTANCE.play( Assets.Sounds.GAS );
		}

		// The gas amount goes through gasVolume: with no hero it stays 1000, and with a relic
		// multiplier of 1.5 it rounds to 1500.
		GameScene.add( Blob.seed( cell, gasVolume( 1000 ), ConfusionGas.class ) );
	}

	@Override
	public void apply( Hero hero ) {
		identify();
		// The buff lasts Levitation.DURATION.
		Buff.affect( hero, Levitation.class, Levitation.DURATION );
		GLog.i( Messages.get( this, "float" ) );
	}

	@Override
	public int value() {
		return isKnown() ? 40 * quantity : super.value();
	}
}
