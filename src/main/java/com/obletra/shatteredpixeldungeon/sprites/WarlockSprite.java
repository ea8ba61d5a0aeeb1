package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the warlock; its zap sends a dark bolt that lands the warlock's spell.
 */
public class WarlockSprite extends ZappingMobSprite {

	public WarlockSprite() {
		super( "sprites/warlock.png", 12, 15, 5 );
	}
}
