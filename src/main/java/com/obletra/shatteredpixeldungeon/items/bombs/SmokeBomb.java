package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.SmokeScreen;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A bomb that harms no one: it goes off in a thick cloud of smoke that blocks sight.
 */
public class SmokeBomb extends Bomb {

	{
		image = ItemSpriteSheet.SMOKE_BOMB;
	}

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	public void explode( int cell ) {
		super.explode( cell );

		GameScene.add( Blob.seed( cell, 1000, SmokeScreen.class ) );
	}

	@Override
	public int value() {
		return 25 * quantity;
	}
}
