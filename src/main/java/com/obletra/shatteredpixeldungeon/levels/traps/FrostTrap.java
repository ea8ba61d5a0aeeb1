package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

/**
 * A burst of freezing cold over the cells within two of the trap.
 */
public class FrostTrap extends Trap {

	{
		color = WHITE;
		shape = STARS;
	}

	@Override
	public void activate() {
		for (int i : cellsInReach( 2 )) {
			GameScene.add( Blob.seed( i, 10, Freezing.class ) );
		}
		Sample.INSTANCE.play( "sounds/shatter.mp3" );
	}
}
