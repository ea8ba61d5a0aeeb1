/*
 * Releases a cloud of toxic gas on the plant's own cell when it is triggered, whether or not a
 * char stands there.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * Its ripe berries burst in a cloud of rotten, toxic air.
 */
public class Rotberry extends Plant {

	{
		image = 0;
	}

	@Override
	public void activate( Char ch ) {
		// GameScene.add also puts the gas into the actor queue, so it acts over the turns that
		// follow.
		GameScene.add( Blob.seed( pos, 100, ToxicGas.class ) );
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 3 );

			plantClass = Rotberry.class;
		}
	}
}
