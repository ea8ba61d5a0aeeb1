/*
 * Builds the bandit animations from frames 21 to 35 of the thief sheet, cut into 12x13 cells, and
 * starts idling.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Sprite of the bandit: the thief sheet's second row.
 */
public class BanditSprite extends MobSprite {

	public BanditSprite() {
		super();

		texture( "sprites/thief.png" );

		TextureFilm frames = new TextureFilm( texture, 12, 13 );

		idle = new Animation( 2, true );
		// At 2 fps, frame 21 repeated three times holds the pose for 1.5 seconds before the blink
		// to frame 22.
		idle.frames( frames, 21, 21, 21, 22 );

		run = new Animation( 10, true );
		run.frames( frames, 23, 24, 25, 26, 27, 28 );

		attack = new Animation( 15, false );
		// Ends on frame 21, the idle pose.
		attack.frames( frames, 29, 30, 31, 21 );

		die = new Animation( 10, false );
		die.frames( frames, 32, 33, 34, 35 );

		play( idle );
	}
}
