/*
 * Shows Norden through StandingNPCSprite's 16 by 20 frames and slow idle.
 */
package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of Norden.
 */
public class NordenSprite extends StandingNPCSprite {

	public NordenSprite() {
		super( "fpd/png/npc_norden.png" );
	}
}
