package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the shaman; its zap sends an earthen bolt that lands the shaman's spell.
 */
public class ShamanSprite extends ZappingMobSprite {

	public ShamanSprite() {
		super( "sprites/shaman.png", 12, 15, 2 );
	}
}
