/*
 * Builds the bat animations from frames 0 to 6 of the bat sheet, cut into 15x15 cells, and starts
 * idling.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Sprite of the vampire bat.
 */
public class BatSprite extends MobSprite {

	public BatSprite() {
		super();

		texture( "sprites/bat.png" );

		TextureFilm frames = new TextureFilm( texture, 15, 15 );

		idle = new Animation( 8, true );
		idle.frames( frames, 0, 1 );

		run = new Animation( 12, true );
		// Run reuses the two flap frames of idle, at 12 fps instead of 8.
		run.frames( frames, 0, 1 );

		attack = new Animation( 12, false );
		// Ends on the flap frames 0 and 1, so the attack flows back into flight.
		attack.frames( frames, 2, 3, 0, 1 );

		die = new Animation( 12, false );
		die.frames( frames, 4, 5, 6 );

		play( idle );
	}
}
