package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

/**
 * A target marker on a cell, in a colour, that shrinks and fades within a second and then removes
 * itself: a warning of where something will land.
 */
public class TargetedCell extends Image {

	private float alpha;

	public TargetedCell( int pos, int color ) {
		super( Icons.get( Icons.TARGET ) );
		hardlight( color );

		origin.set( width / 2f );

		point( DungeonTilemap.tileToWorld( pos ) );

		alpha = 1f;
	}

	@Override
	public void update() {
		if ((alpha -= Game.elapsed / 2f) > 0) {
			alpha( alpha );
			scale.set( alpha );
		} else {
			killAndErase();
		}
	}
}
