/*
 * Mob sprite cut into 16x16 frames from the shared forest sheet: idle holds frame 0 for three
 * ticks, then 1; attack ends on frame 0.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class MushroomSprite extends MobSprite {

	public MushroomSprite() {
		super();
		
		texture( "fpd/png/forest_mobs.png" );
		TextureFilm frames = new TextureFilm( texture, 16, 16 );
		
		idle = new MovieClip.Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1 );
		
		run = new MovieClip.Animation( 10, true );
		run.frames( frames, 6, 7, 8, 9, 10 );

		attack = new MovieClip.Animation( 15, false );
		attack.frames( frames, 2, 3, 4, 5, 0 );
		
		die = new MovieClip.Animation( 10, false );
		die.frames( frames, 11, 12, 13, 14 );

		play( idle );
	}
}
