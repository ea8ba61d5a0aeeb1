package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the giant mushroom: the mushroom, half again as large.
 */
public class GiantMushroomSprite extends MushroomSprite {

	public GiantMushroomSprite() {
		super();

		zap = attack.clone();

		scale.set( 1.5f );
	}
}
