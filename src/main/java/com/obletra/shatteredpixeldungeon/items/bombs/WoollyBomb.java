/*
 * Makes the bomb a snare. After a non-destructive parent explosion, each cell within two open
 * steps shows wool if the hero sees it, and each living, non-flying character there is rooted for
 * TANGLE_TIME. A puff sound plays at the end, and the bomb sells for 30 each.
 */
package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

/**
 * A bomb that harms no one: it bursts into a mass of wool that tangles up every creature within
 * two cells, holding it in place for a while.
 */
public class WoollyBomb extends Bomb {

	/**
	 * The duration passed to the Roots buff for each caught character.
	 */
	private static final float TANGLE_TIME = 5f;

	{
		image = ItemSpriteSheet.WOOLY_BOMB;
	}

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	public void explode( int cell ) {
		super.explode( cell );

		PathFinder.buildDistanceMap( cell, BArray.not( Dungeon.level.solid, null ), 2 );
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] <= 2) {
				// The wool effect is only spawned on cells the hero can see, while the tangling
				// below applies whether or not the cell is seen.
				if (Dungeon.level.heroFOV[i]) {
					CellEmitter.get( i ).burst( Speck.factory( Speck.WOOL ), 4 );
				}
				Char ch = Actor.findChar( i );
				// Flying characters escape the wool and are left free to move.
				if (ch != null && ch.isAlive() && !ch.flying) {
					Buff.prolong( ch, Roots.class, TANGLE_TIME );
				}
			}
		}

		Sample.INSTANCE.play( "sounds/puff.mp3" );
	}

	@Override
	public int value() {
		return 30 * quantity;
	}
}
