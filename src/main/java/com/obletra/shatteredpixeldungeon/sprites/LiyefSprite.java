/*
 * Liyef sprite from 16x20 frames; only idle animates, while run, attack and die hold frame 0.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Sprite of Liyef.
 */
public class LiyefSprite extends MobSprite {

	public LiyefSprite() {
		super();

		texture( "fpd/png/npc_liyef.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 20 );

		// At 2 fps, frame 0 shows for 1.5 s and frame 1 for 0.5 s.
		idle = new Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1 );

		run = new Animation( 10, true );
		run.frames( frames, 0 );

		attack = new Animation( 10, false );
		attack.frames( frames, 0 );

		die = new Animation( 10, false );
		die.frames( frames, 0 );

		play( idle );
	}
}
