package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

/**
 * A brew made to be thrown: it breaks into a storm of electricity over every open cell within a
 * few steps of where it lands.
 */
public class ShockingBrew extends Brew {

	private static final int RADIUS = 3;

	{
		image = ItemSpriteSheet.BREW_SHOCKING;
	}

	@Override
	public void shatter( int cell ) {
		if (Dungeon.level.heroFOV[cell]) {
			splash( cell );
			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
			Sample.INSTANCE.play( "sounds/lightning.mp3" );
		}

		PathFinder.buildDistanceMap( cell, BArray.not( Dungeon.level.solid, null ), RADIUS );
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] <= RADIUS) {
				GameScene.add( Blob.seed( i, 20, Electricity.class ) );
			}
		}
	}

	@Override
	public int value() {
		return 50 * quantity;
	}

	@Override
	public int energyVal() {
		return 10 * quantity;
	}
}
