/*
 * Adds to the normal bomb blast a second wave that hurts every living character within two steps
 * of the blast cell, with no armor roll taken off.
 */
package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.PurpleParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * A bomb charged with arcane energy: besides the blast, a wave of magic hits everything within
 * two cells, and no armor stops it.
 */
public class ArcaneBomb extends Bomb {

	{
		image = ItemSpriteSheet.ARCANE_BOMB;
	}

	@Override
	public void explode( int cell ) {
		super.explode( cell );

		// The distance map walks only non-solid cells, so the wave goes around walls rather than
		// through them.
		PathFinder.buildDistanceMap( cell, BArray.not( Dungeon.level.solid, null ), 2 );
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] <= 2) {
				if (Dungeon.level.heroFOV[i]) {
					CellEmitter.get( i ).burst( PurpleParticle.BURST, 4 );
				}
				Char ch = Actor.findChar( i );
				// The isAlive check skips anyone the main blast already killed.
				if (ch != null && ch.isAlive()) {
					// Unlike Bomb.explode, no drRoll is subtracted here; at scaling depth 10 the
					// range is 7 to 16.
					ch.damage( Random.NormalIntRange( 2 + Dungeon.scalingDepth() / 2, 6 + Dungeon.scalingDepth() ), this );
					if (ch == Dungeon.hero && !ch.isAlive()) {
						Dungeon.fail( this );
						GLog.n( Messages.get( Bomb.class, "ondeath" ) );
					}
				}
			}
		}
	}

	@Override
	public int value() {
		// Each arcane bomb is worth twice a plain one.
		return 40 * quantity;
	}
}
