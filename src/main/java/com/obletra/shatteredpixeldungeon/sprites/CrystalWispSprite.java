package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the crystal wisp; its zap sends the beam of light that lands the wisp's attack.
 */
public class CrystalWispSprite extends ZappingMobSprite {

	public CrystalWispSprite() {
		super( "sprites/crystal_wisp.png", 12, 14, 1 );
	}
}
