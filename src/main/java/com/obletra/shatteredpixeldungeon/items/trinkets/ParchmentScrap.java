package com.obletra.shatteredpixeldungeon.items.trinkets;

import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * A scrap of enchanted parchment: equipment found by the carrier is enchanted more often, and cursed more often too. The enchant chance is doubled at +0 and grows by 1.5 times the base per level; the curse chance grows by half the base per level, from +0.
 */
public class ParchmentScrap extends Trinket {

	@Override
	public String statsDesc() {
		return Messages.get( this, "stats_desc",
				Messages.decimalFormat( "#.##", enchantChanceMultiplier( buffedLvl() ) ),
				Messages.decimalFormat( "#.##", curseChanceMultiplier( buffedLvl() ) ) );
	}

	public static float enchantChanceMultiplier(){
		return enchantChanceMultiplier( trinketLevel( ParchmentScrap.class ) );
	}

	public static float enchantChanceMultiplier( int level ){
		if (level <= -1){
			return 1;
		} else {
			return 2 + 1.5f * level;
		}
	}

	public static float curseChanceMultiplier(){
		return curseChanceMultiplier( trinketLevel( ParchmentScrap.class ) );
	}

	public static float curseChanceMultiplier( int level ){
		if (level <= -1){
			return 1;
		} else {
			return 1 + 0.5f * (level + 1);
		}
	}
}
