package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;

/**
 * A flash over a whole cell that fades out within a second and then removes itself: the cell was
 * looked at.
 */
public class CheckedCell extends ColorBlock {

	private float alpha;

	public CheckedCell( int pos ) {
		super( DungeonTilemap.SIZE, DungeonTilemap.SIZE, 0xFF55AAFF );

		origin.set( 0.5f );

		point( DungeonTilemap.tileToWorld( pos ) );

		alpha = 0.8f;
	}

	@Override
	public void update() {
		if ((alpha -= Game.elapsed) > 0) {
			alpha( alpha );
		} else {
			killAndErase();
		}
	}
}
