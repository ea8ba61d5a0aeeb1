/*
 * Hands the piranha sheet, sized 12 by 16, to usualFrames, then idles.
 */
package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the piranha.
 */
public class PiranhaSprite extends MobSprite {

	public PiranhaSprite() {
		super();

		usualFrames( "sprites/piranha.png", 12, 16 );

		play( idle );
	}
}
