package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Sprite of the forest ranger.
 */
public class ForestRangerSprite extends MobSprite {

	public ForestRangerSprite() {
		super();

		texture( "fpd/png/npc_forest_ranger.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 20 );

		idle = new Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1 );

		run = new Animation( 10, true );
		run.frames( frames, 0 );

		die = new Animation( 10, false );
		die.frames( frames, 0 );

		play( idle );
	}
}
