package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * A geyser bursts up under the trap: the water floods the cells around, puts out fire there and
 * batters whoever stands in the spray.
 */
public class GeyserTrap extends Trap {

	{
		color = TEAL;
		shape = DIAMOND;
	}

	@Override
	public void activate() {

		Fire fire = (Fire) Dungeon.level.blobs.get( Fire.class );

		for (int cell : openCellsAround()) {

			if (fire != null) {
				fire.clear( cell );
			}

			if (Dungeon.level.setCellToWater( true, cell ) && GameScene.scene != null) {
				GameScene.updateMap( cell );
			}

			Char ch = Actor.findChar( cell );
			if (ch != null && ch.isAlive()) {
				ch.damage( Random.NormalIntRange( 1, 3 + scalingDepth() / 4 ), this );
			}
		}

		if (Dungeon.level.heroFOV[pos]) {
			Sample.INSTANCE.play( "sounds/water.mp3" );
		}
	}
}
