package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the giant dandelion: the dandelion, half again as large.
 */
public class GiantDandelionSprite extends DandelionSprite {

	public GiantDandelionSprite() {
		super();

		zap = attack.clone();

		scale.set( 1.5f );
	}
}
