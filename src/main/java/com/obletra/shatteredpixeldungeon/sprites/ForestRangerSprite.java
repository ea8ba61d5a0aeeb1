package com.obletra.shatteredpixeldungeon.sprites;

/**
 * Sprite of the forest ranger.
 */
public class ForestRangerSprite extends StandingNPCSprite {

	public ForestRangerSprite() {
		super( "fpd/png/npc_forest_ranger.png" );
	}
}
