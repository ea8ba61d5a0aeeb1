/*
 * Hands the thief sheet, sized 12 by 13, to usualFrames, then idles.
 */
package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the thief.
 */
public class ThiefSprite extends MobSprite {

	public ThiefSprite() {
		super();

		usualFrames( "sprites/thief.png", 12, 13 );

		play( idle );
	}
}
