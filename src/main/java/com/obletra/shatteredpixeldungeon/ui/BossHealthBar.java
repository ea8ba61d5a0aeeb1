package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;

/**
 * The boss whose health the HUD follows, and whether it is bleeding (below half health, which also
 * changes the boss music). The boss is kept while it lives on the present level.
 */
public class BossHealthBar {

	private static Mob boss;

	private static boolean bleeding;

	public static void assignBoss( Mob boss ) {
		if (BossHealthBar.boss == boss) {
			return;
		}
		BossHealthBar.boss = boss;
		bleed( false );
	}

	public static boolean isAssigned() {
		return boss != null && boss.isAlive()
				&& Dungeon.level != null && Dungeon.level.mobs.contains( boss );
	}

	public static void bleed( boolean value ) {
		bleeding = value;
	}

	public static boolean isBleeding() {
		return isAssigned() && bleeding;
	}
}
