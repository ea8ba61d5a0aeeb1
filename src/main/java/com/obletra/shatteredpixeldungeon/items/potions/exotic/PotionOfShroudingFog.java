/*
 * Every effect goes through shatter. It splashes the cell, and only if the hero can see that cell
 * does it identify the potion and play the shatter and gas sounds. In every case it then seeds a
 * SmokeScreen blob on that cell.
 */
package com.obletra.shatteredpixeldungeon.items.potions.exotic;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.SmokeScreen;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

/**
 * Shatters into a thick fog that blocks sight, wherever it breaks (drinking it breaks it on the
 * drinker).
 */
public class PotionOfShroudingFog extends Potion {

	{
		image = ItemSpriteSheet.EXOTIC_CRYSTALS;
		icon = ItemSpriteSheet.Icons.POTION_SHROUDFOG;
	}

	@Override
	public void reset() {
		image = ItemSpriteSheet.EXOTIC_CRYSTALS;
		color = "crystal";
	}

	@Override
	public void shatter( int cell ) {

		splash( cell );
		if (Dungeon.level.heroFOV[cell]) {
			// A break the hero cannot see leaves the potion unidentified.
			identify();

			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
			Sample.INSTANCE.play( Assets.Sounds.GAS );
		}

		// The fog is seeded even when the cell was unseen, and gasVolume(1000) sets its amount.
		GameScene.add( Blob.seed( cell, gasVolume( 1000 ), SmokeScreen.class ) );
	}

	@Override
	public int value() {
		return 40 * quantity;
	}

	@Override
	public int energyVal() {
		// Gives a flat 8 energy per potion.
		return 8 * quantity;
	}
}
