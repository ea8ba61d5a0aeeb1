package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.items.Item;

/**
 * Sprite of the tengu; its thrown shuriken flies as a TenguShuriken.
 */
public class TenguSprite extends MobSprite {

	public TenguSprite() {
		super();

		usualFrames( "sprites/tengu.png", 14, 16 );

		play( idle );
	}

	// The shuriken the tengu throws, as the item the missile sprite shows.
	public static class TenguShuriken extends Item {
		{
			image = ItemSpriteSheet.THROWING_SPIKE;
		}
	}
}
