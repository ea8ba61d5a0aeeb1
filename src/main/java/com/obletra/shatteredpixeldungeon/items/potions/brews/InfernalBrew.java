/*
 * Breaking it seeds an inferno at the cell, scaled by gasVolume; the splash and the shatter and
 * burning sounds happen only when the hero can see the cell. As a Brew it has no drink action and
 * is thrown by default.
 */
package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Inferno;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

/**
 * A brew made to be thrown: it breaks into a roaring inferno that spreads even where nothing
 * burns.
 */
public class InfernalBrew extends Brew {

	{
		image = ItemSpriteSheet.BREW_INFERNAL;
	}

	@Override
	public void shatter( int cell ) {
		if (Dungeon.level.heroFOV[cell]) {
			splash( cell );
			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
			Sample.INSTANCE.play( Assets.Sounds.BURNING );
		}

		// With no hero the volume is 1000; a relic multiplier of 1.5 gives 1500.
		GameScene.add( Blob.seed( cell, gasVolume( 1000 ), Inferno.class ) );
	}

	@Override
	public int value() {
		// Worth 50 per brew and 10 energy each, more than the 40 and 8 of the other brews shown.
		return 50 * quantity;
	}

	@Override
	public int energyVal() {
		return 10 * quantity;
	}
}
