/*
 * Builds the rat animations from frames 16 to 30 of the rat sheet, cut into 16x15 cells, and
 * starts idling.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Sprite of the albino rat: the rat sheet's second row.
 */
public class AlbinoSprite extends MobSprite {

	public AlbinoSprite() {
		super();

		texture( "sprites/rat.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 15 );

		idle = new Animation( 2, true );
		idle.frames( frames, 16, 16, 16, 17 );

		run = new Animation( 10, true );
		run.frames( frames, 18, 19, 20, 21, 22, 23 );

		attack = new Animation( 15, false );
		// Ends on frame 16, the idle pose, so the attack settles back smoothly.
		attack.frames( frames, 24, 25, 26, 16 );

		die = new Animation( 10, false );
		die.frames( frames, 27, 28, 29, 30 );

		play( idle );
	}
}
