package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.TargetedCell;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * The inventory shown beside the level on wide screens. This game shows its bags in windows and
 * its quick slots in the toolbar, so refresh() shows the quick slots' items again. useTargeting()
 * starts the aiming of an item just used: the last target, while it is alive and in view, is
 * marked for the player to tap.
 */
public class InventoryPane {

	public static void refresh() {
		QuickSlotButton.refresh();
	}

	public static void useTargeting() {
		if (Dungeon.level != null && QuickSlotButton.targetInView()) {
			GameScene.effect( new TargetedCell( QuickSlotButton.lastTarget.pos, 0xFF0000 ) );
		}
	}
}
