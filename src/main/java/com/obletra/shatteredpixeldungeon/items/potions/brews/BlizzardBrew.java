/*
 * Breaking it seeds a blizzard at the cell, scaled by gasVolume; the splash and the two sounds
 * happen only when the hero can see the cell. As a Brew it has no drink action and is thrown by
 * default.
 */
package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blizzard;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

/**
 * A brew made to be thrown: it breaks into a spreading blizzard that chills and freezes.
 */
public class BlizzardBrew extends Brew {

	{
		image = ItemSpriteSheet.BREW_BLIZZARD;
	}

	@Override
	public void shatter( int cell ) {
		if (Dungeon.level.heroFOV[cell]) {
			splash( cell );
			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
			Sample.INSTANCE.play( Assets.Sounds.GAS );
		}

		// With no hero the volume is 1000; a relic multiplier of 1.2 gives 1200.
		GameScene.add( Blob.seed( cell, gasVolume( 1000 ), Blizzard.class ) );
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
