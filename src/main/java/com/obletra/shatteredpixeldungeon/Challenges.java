package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;

/**
 * The challenges a run can be started with, as bits of Dungeon.challenges.
 */
public class Challenges {

	// Food restores a third as much.
	public static final int NO_FOOD				= 1;
	// Healing items do not heal.
	public static final int NO_HEALING			= 2;
	// View distance shrinks.
	public static final int DARKNESS			= 32;
	// Bosses are tougher.
	public static final int STRONGER_BOSSES		= 256;

	// Items that a challenge takes out of the game, by challenge.
	private static final Object[][] BLOCKED_ITEMS = {
			{ NO_HEALING, PotionOfHealing.class }
	};

	// Whether the running challenges keep this item out of the game.
	public static boolean isItemBlocked( Item item ){
		for (Object[] entry : BLOCKED_ITEMS){
			if (Dungeon.isChallenged( (Integer) entry[0] )){
				for (int i = 1; i < entry.length; i++){
					if (((Class<?>) entry[i]).isInstance( item )){
						return true;
					}
				}
			}
		}
		return false;
	}
}
