package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

/**
 * A blaze two cells wide around the trap, burning longer where it does not fall on water or a
 * pit.
 */
public class BlazingTrap extends Trap {

	{
		color = ORANGE;
		shape = STARS;
	}

	@Override
	public void activate() {
		for (int i : cellsInReach( 2 )) {
			if (Dungeon.level.pit[i] || Dungeon.level.water[i]) {
				GameScene.add( Blob.seed( i, 1, Fire.class ) );
			} else {
				GameScene.add( Blob.seed( i, 5, Fire.class ) );
			}
		}
		Sample.INSTANCE.play( "sounds/burning.mp3" );
	}
}
