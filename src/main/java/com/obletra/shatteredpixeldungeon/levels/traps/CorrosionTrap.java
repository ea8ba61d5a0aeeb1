/*
 * Seeds corrosive gas on the trap's cell with its volume and strength both scaled by depth, then
 * adds it to the scene.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

/**
 * Lets out corrosive gas whose strength grows with depth.
 */
public class CorrosionTrap extends Trap {

	{
		color = GREY;
		shape = GRILL;
	}

	@Override
	public void activate() {
		CorrosiveGas corrosionGas = Blob.seed( pos, 80 + 5 * scalingDepth(), CorrosiveGas.class );
		// Integer division: at scaling depth 10 the gas gets volume 130 and strength 3.
		corrosionGas.setStrength( 1 + scalingDepth() / 4 );
		GameScene.add( corrosionGas );
		Sample.INSTANCE.play( "sounds/gas.mp3" );
	}
}
