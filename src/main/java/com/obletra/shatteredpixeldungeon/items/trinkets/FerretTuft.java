package com.obletra.shatteredpixeldungeon.items.trinkets;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A tuft of ferret fur: the carrier slips away from blows more easily. Evasion is multiplied by 1.125 at +0 and 0.125 more per level.
 */
public class FerretTuft extends Trinket {

	@Override
	public String statsDesc() {
		return Messages.get( this, "stats_desc", Math.round( 100 * (evasionMultiplier( buffedLvl() ) - 1f) ) );
	}

	public static float evasionMultiplier(){
		return evasionMultiplier( trinketLevel( FerretTuft.class ) );
	}

	public static float evasionMultiplier( int level ){
		if (level <= -1){
			return 1;
		} else {
			return 1 + 0.125f * (level + 1);
		}
	}
}
