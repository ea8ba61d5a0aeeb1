/*
 * Adds freezing to the base bomb blast. After the parent explosion it seeds a freezing blob of 10
 * on each cell reachable within two steps through non-solid terrain. Unlike the fire bomb, pits
 * are not excluded. It sells for 30 per bomb.
 */
package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

/**
 * A bomb whose blast freezes everything within two cells.
 */
public class FrostBomb extends Bomb {

	{
		image = ItemSpriteSheet.FROST_BOMB;
	}

	@Override
	public void explode( int cell ) {
		super.explode( cell );

		PathFinder.buildDistanceMap( cell, BArray.not( Dungeon.level.solid, null ), 2 );
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] <= 2) {
				GameScene.add( Blob.seed( i, 10, Freezing.class ) );
			}
		}
	}

	@Override
	public int value() {
		return 30 * quantity;
	}
}
