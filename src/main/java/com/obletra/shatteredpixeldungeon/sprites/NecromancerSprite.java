/*
 * Hands the necromancer sheet, sized 16 by 16, to usualFrames, then idles.
 */
package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the necromancer.
 */
public class NecromancerSprite extends MobSprite {

	public NecromancerSprite() {
		super();

		usualFrames( "sprites/necromancer.png", 16, 16 );

		play( idle );
	}
}
