/*
 * Starts a fire on the plant's own cell when it is triggered, whether or not a char stands there.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * Bursts into flame where it grew.
 */
public class Firebloom extends Plant {

	{
		image = 1;
	}

	@Override
	public void activate( Char ch ) {
		// GameScene.add also adds the fire as an actor, and gives it an emitter when a scene
		// exists.
		GameScene.add( Blob.seed( pos, 2, Fire.class ) );
	}

	public static class Seed extends Plant.Seed {
		{
			image = seedImage( 1 );

			plantClass = Firebloom.class;
		}
	}
}
