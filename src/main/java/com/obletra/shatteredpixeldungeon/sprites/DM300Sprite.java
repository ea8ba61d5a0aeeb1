/*
 * DM-300 sprite: 25x22 frames in the usual mob layout, starting idle.
 */
package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the DM-300.
 */
public class DM300Sprite extends MobSprite {

	public DM300Sprite() {
		super();

		usualFrames( "sprites/dm300.png", 25, 22 );

		play( idle );
	}
}
