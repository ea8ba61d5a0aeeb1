package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeFeature;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Rect;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.visual.RainGroundVisual;

/**
 * Fire on the level. A burning cell sets chars on fire and burns heaps, and burns down by one a
 * turn; burnt-out flammable terrain turns to embers. Fire spreads to flammable cells next to a
 * burning one. Fire does not spread into freezing cells; where both meet they make steam.
 */
public class Fire extends Blob {

	@Override
	public void evolve() {

		Level level = Dungeon.level;
		boolean[] flamable = level.flamable;
		int width = level.width();
		int height = level.height();

		Freezing freeze = (Freezing)level.blobs.get( Freezing.class );

		boolean observe = false;

		Rect work = workArea();

		for (int i = work.top; i < work.bottom; i++) {
			for (int j = work.left; j < work.right; j++) {

				int cell = j + i * width;
				int fire;

				// The outer border of the map never burns.
				if (i == 0 || j == 0 || i == height - 1 || j == width - 1) {
					off[cell] = 0;
					continue;
				}

				boolean frozen = freeze != null && freeze.volume > 0 && freeze.cur != null && freeze.cur[cell] > 0;

				if (cur[cell] > 0) {

					burn( cell );

					fire = cur[cell] - 1;
					if (fire <= 0 && flamable[cell]) {

						// a tree comes down whole, the ground under it in embers
						TreeFeature tree = TreeFeature.findAt( level, cell );
						if (tree != null) tree.burnDown();
						else Level.set( cell, Terrain.EMBERS );
						GameScene.updateMap( cell );
						observe = true;

					}

				} else if (!frozen && flamable[cell]
						&& (cur[cell - 1] > 0
						|| cur[cell + 1] > 0
						|| cur[cell - width] > 0
						|| cur[cell + width] > 0)) {

					fire = 4;
					burn( cell );
					area.union( j, i );

				} else {

					fire = 0;

				}

				volume += (off[cell] = fire);
			}
		}

		if (observe) {
			Dungeon.observe();
		}
	}

	// Sets the char in the cell on fire and burns the heap there.
	public static void burn( int pos ) {
		Char ch = Actor.findChar( pos );
		if (ch != null && !ch.isImmune( Fire.class )) {
			Buff.affect( ch, Burning.class ).reignite( ch );
		}

		Heap heap = Dungeon.level.heaps.get( pos );
		if (heap != null) {
			heap.burn();
		}
	}

	// Whether fire in the cell is out of the rain's reach: no puddle can form on its ground.
	public static boolean isPuddleExemptFireCell( Level level, int cell ) {
		return !RainGroundVisual.isPuddleGround( level, cell );
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( FlameParticle.FACTORY, 0.03f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
