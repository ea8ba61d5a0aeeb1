/*
 * Builds the treant's animations from frames 48 to 62 of the forest sheet's 16 by 16 cells, then
 * idles.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Sprite of the treant: the forest sheet's fourth row.
 */
public class TreantSprite extends MobSprite {

	public TreantSprite() {
		super();

		texture( "fpd/png/forest_mobs.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 16 );

		idle = new Animation( 2, true );
		// Holds frame 48 three ticks, then shows 49.
		idle.frames( frames, 48, 48, 48, 49 );

		run = new Animation( 10, true );
		run.frames( frames, 50, 51, 52, 53, 54, 55 );

		attack = new Animation( 15, false );
		attack.frames( frames, 56, 57, 58, 48 );

		die = new Animation( 10, false );
		die.frames( frames, 59, 60, 61, 62 );

		// Zap repeats the attack's frames, ending back on idle frame 48.
		zap = new Animation( 15, false );
		zap.frames( frames, 56, 57, 58, 48 );

		play( idle );
	}
}
