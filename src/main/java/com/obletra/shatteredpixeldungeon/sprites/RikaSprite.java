/*
 * Rika stands and idles on the first two 16 by 20 frames.
 */
package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of Rika.
 */
public class RikaSprite extends StandingNPCSprite {

	public RikaSprite() {
		super( "fpd/png/npc_rika.png" );
	}
}
