package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

/**
 * Lets out a cloud of toxic gas, larger on deeper floors.
 */
public class ToxicTrap extends Trap {

	{
		color = GREEN;
		shape = GRILL;
	}

	@Override
	public void activate() {
		GameScene.add( Blob.seed( pos, 300 + 20 * scalingDepth(), ToxicGas.class ) );
		Sample.INSTANCE.play( "sounds/gas.mp3" );
	}
}
