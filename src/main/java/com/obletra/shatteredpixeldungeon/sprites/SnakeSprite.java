package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the sewer snake.
 */
public class SnakeSprite extends MobSprite {

	public SnakeSprite() {
		super();

		usualFrames( "sprites/snake.png", 12, 11 );

		play( idle );
	}
}
