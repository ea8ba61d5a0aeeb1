package com.obletra.shatteredpixeldungeon.items.trinkets;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A cube of salt: the carrier recovers health more slowly, 12% less at +0 and 12% less again per level.
 */
public class SaltCube extends Trinket {

	@Override
	public String statsDesc() {
		return Messages.get( this, "stats_desc", Math.round( 100 * (1f - healthRegenMultiplier( buffedLvl() )) ) );
	}

	public static float healthRegenMultiplier(){
		return healthRegenMultiplier( trinketLevel( SaltCube.class ) );
	}

	public static float healthRegenMultiplier( int level ){
		if (level <= -1){
			return 1;
		} else {
			return 1 - 0.12f * (level + 1);
		}
	}
}
