package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;

/**
 * Keeps the enemy the hero last attacked or aimed at while it stays a valid target (alive, in
 * view and hostile), so that the attack button of the HUD can show it. updateState() checks it
 * again after the scene changed.
 */
public class AttackIndicator {

	private static Char lastTarget;

	public static void target( Char target ) {
		if (target != null && target.alignment != Char.Alignment.ALLY) {
			lastTarget = target;
		}
		updateState();
	}

	public static void updateState() {
		if (lastTarget != null && !valid( lastTarget )) {
			lastTarget = null;
		}
	}

	private static boolean valid( Char ch ) {
		return ch.isAlive()
				&& ch.alignment != Char.Alignment.ALLY
				&& Dungeon.level != null
				&& ch.pos >= 0 && ch.pos < Dungeon.level.length()
				&& Dungeon.level.heroFOV[ch.pos]
				&& (!(ch instanceof Mob) || Dungeon.level.mobs.contains( ch ));
	}

	public static Char target() {
		return lastTarget;
	}
}
