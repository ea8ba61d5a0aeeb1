package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the DM-100; its zap sends the lightning bolt that lands the machine's shock.
 */
public class DM100Sprite extends ZappingMobSprite {

	public DM100Sprite() {
		super( "sprites/dm100.png", 16, 14, 6 );
	}
}
