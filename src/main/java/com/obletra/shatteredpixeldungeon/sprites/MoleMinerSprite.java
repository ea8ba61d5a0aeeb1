/*
 * Mob sprite cut into 16x16 frames from the shared forest sheet: idle holds frame 96 for three
 * ticks, then one frame of 97; attack ends on the idle frame; blood is a fixed colour.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class MoleMinerSprite extends MobSprite {

	public MoleMinerSprite() {
		super();
		
		texture( "fpd/png/forest_mobs.png" );
		TextureFilm frames = new TextureFilm( texture, 16, 16 );
		
		idle = new MovieClip.Animation( 2, true );
		idle.frames( frames, 96, 96, 96, 97 );
		
		run = new MovieClip.Animation( 10, true );
		run.frames( frames, 102, 103, 104, 105, 106 );

		attack = new MovieClip.Animation( 15, false );
		attack.frames( frames, 98, 99, 100, 101, 96 );
		
		die = new MovieClip.Animation( 10, false );
		die.frames( frames, 107, 108, 109, 110 );

		play( idle );
	}
	
	@Override
	public int blood() {
		return 0xFF882200;
	}
}
