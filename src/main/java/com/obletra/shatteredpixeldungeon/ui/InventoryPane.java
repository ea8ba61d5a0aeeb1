package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.TargetedCell;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * The inventory shown beside the level on wide screens. This game shows its bags in windows
 * only, so refresh() has no pane to rebuild. useTargeting() starts the aiming of an item just
 * used: the last target, while it is alive and in view, is marked for the player to tap.
 */
public class InventoryPane {

	public static void refresh() {
		// no inventory pane is shown
	}

	public static void useTargeting() {
		Char target = QuickSlotButton.lastTarget;
		if (target != null && target.isAlive() && Dungeon.level != null
				&& target.pos >= 0 && target.pos < Dungeon.level.length()
				&& Dungeon.level.heroFOV[target.pos]) {
			GameScene.effect( new TargetedCell( target.pos, 0xFF0000 ) );
		}
	}
}
