package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * The quick slot buttons of the HUD: they keep the last enemy the hero aimed at, for aiming the
 * next use, and show the items of the quick slots again on refresh(). The HUD of this game shows
 * no quick slot buttons, so there is nothing to show again.
 */
public class QuickSlotButton {

	public static Char lastTarget = null;

	public static void target( Char target ) {
		if (target != null && target.isAlive() && target.alignment != Char.Alignment.ALLY) {
			lastTarget = target;
		}
	}

	public static void refresh() {
		// no quick slot button is shown
	}
}
