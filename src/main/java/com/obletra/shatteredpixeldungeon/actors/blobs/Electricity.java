package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;
import com.watabou.utils.Rect;

/**
 * Electric charge: it stays where it was seeded and fades by one a turn, but runs on through
 * water. Every char in a charged cell is shocked each turn.
 */
public class Electricity extends Blob implements Hero.Doom {

	@Override
	public void evolve() {

		Level level = Dungeon.level;
		boolean[] water = level.water;
		int width = level.width();
		int height = level.height();

		Rect work = workArea();

		for (int i = work.top; i < work.bottom; i++) {
			for (int j = work.left; j < work.right; j++) {
				int cell = j + i * width;

				// Charge never holds on the outer border of the map.
				if (i == 0 || j == 0 || i == height - 1 || j == width - 1) {
					off[cell] = 0;
					continue;
				}

				int value = 0;
				if (cur[cell] > 0) {
					value = cur[cell] - 1;
					actOnCell( cell );
				} else if (water[cell]) {
					// Charge in water flows on into neighbouring water.
					int max = 0;
					for (int n : new int[]{ cell - 1, cell + 1, cell - width, cell + width }) {
						if (water[n] && cur[n] > max) max = cur[n];
					}
					value = Math.max( 0, max - 1 );
					if (value > 0) area.union( j, i );
				}

				off[cell] = value;
				volume += value;
			}
		}
	}

	// Every char in a charged cell is shocked.
	@Override
	protected void actOnChar( Char ch ) {
		ch.damage( Random.NormalIntRange( 1, 3 + Dungeon.scalingDepth() / 4 ), this );
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( 121 ), 0.1f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}

	@Override
	public void onDeath() {
		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}
}
