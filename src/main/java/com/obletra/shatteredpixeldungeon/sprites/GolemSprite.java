/*
 * Golem sprite: 17x19 frames in the usual mob layout, starting idle.
 */
package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the golem.
 */
public class GolemSprite extends MobSprite {

	public GolemSprite() {
		super();

		usualFrames( "sprites/golem.png", 17, 19 );

		play( idle );
	}
}
