package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

/**
 * Sets the trap's cell and the cells around it on fire.
 */
public class BurningTrap extends Trap {

	{
		color = ORANGE;
		shape = DOTS;
	}

	@Override
	public void activate() {

		for (int cell : openCellsAround()) {
			GameScene.add( Blob.seed( cell, 2, Fire.class ) );
		}
		Sample.INSTANCE.play( "sounds/burning.mp3" );
	}
}
