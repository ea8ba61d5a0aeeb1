/*
 * Ghoul sprite: 12x14 frames in the usual mob layout, starting idle.
 */
package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the ghoul.
 */
public class GhoulSprite extends MobSprite {

	public GhoulSprite() {
		super();

		usualFrames( "sprites/ghoul.png", 12, 14 );

		play( idle );
	}
}
