package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the cave spinner.
 */
public class SpinnerSprite extends MobSprite {

	public SpinnerSprite() {
		super();

		usualFrames( "sprites/spinner.png", 16, 16 );

		play( idle );
	}
}
