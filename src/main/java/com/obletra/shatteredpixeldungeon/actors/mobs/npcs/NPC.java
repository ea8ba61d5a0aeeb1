package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;

/**
 * A character the hero meets rather than fights: neutral, standing by, worth no experience and
 * deaf to noises. Subclasses talk to the hero through interact().
 */
public abstract class NPC extends Mob {

	{
		HP = HT = 1;
		EXP = 0;

		alignment = Alignment.NEUTRAL;
		state = PASSIVE;
	}

	@Override
	public void beckon( int cell ) {
	}
}
