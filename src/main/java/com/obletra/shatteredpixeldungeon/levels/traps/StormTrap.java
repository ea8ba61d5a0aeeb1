/*
 * Seeds 20 electricity in each cell within two wall-avoiding steps of the trap.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

/**
 * Fills the cells within two of the trap with electricity.
 */
public class StormTrap extends Trap {

	{
		color = YELLOW;
		shape = STARS;
	}

	@Override
	public void activate() {
		for (int i : cellsInReach( 2 )) {
			GameScene.add( Blob.seed( i, 20, Electricity.class ) );
		}
		// The sound plays whether or not the hero sees the trap.
		Sample.INSTANCE.play( "sounds/lightning.mp3" );
	}
}
