package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ConfusionGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

/**
 * Lets out a cloud of confusion gas, larger on deeper floors.
 */
public class ConfusionTrap extends Trap {

	{
		color = TEAL;
		shape = GRILL;
	}

	@Override
	public void activate() {
		GameScene.add( Blob.seed( pos, 300 + 20 * scalingDepth(), ConfusionGas.class ) );
		Sample.INSTANCE.play( "sounds/gas.mp3" );
	}
}
