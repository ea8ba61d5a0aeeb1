package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the rot lasher.
 */
public class RotLasherSprite extends MobSprite {

	public RotLasherSprite() {
		super();

		usualFrames( "sprites/rot_lasher.png", 16, 16 );

		play( idle );
	}
}
