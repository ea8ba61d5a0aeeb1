/*
 * Hands the rat sheet, sized 16 by 15, to usualFrames, then idles.
 */
package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the rat.
 */
public class RatSprite extends MobSprite {

	public RatSprite() {
		super();

		usualFrames( "sprites/rat.png", 16, 15 );

		play( idle );
	}
}
