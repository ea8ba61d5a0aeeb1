package com.obletra.shatteredpixeldungeon.items.trinkets;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * An eye of newt: the carrier sees less far, 12.5% less at +0 and 12.5% less again per level.
 */
public class EyeOfNewt extends Trinket {

	@Override
	public String statsDesc() {
		return Messages.get( this, "stats_desc", Math.round( 100 * (1f - visionRangeMultiplier( buffedLvl() )) ) );
	}

	public static float visionRangeMultiplier(){
		return visionRangeMultiplier( trinketLevel( EyeOfNewt.class ) );
	}

	public static float visionRangeMultiplier( int level ){
		if (level <= -1){
			return 1;
		} else {
			return 1 - 0.125f * (level + 1);
		}
	}
}
