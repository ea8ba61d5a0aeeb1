package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.QuickSlot;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * A quick slot button of the toolbar: it shows the item of its slot of Dungeon.quickslot, and a
 * tap uses the item's default action. When that action asks for a cell, the last enemy the hero
 * aimed at (target()) is marked, and a second tap on the button aims at it. A tap on an empty
 * slot, or a long press, asks for the item of the slot from the backpack. refresh() shows the
 * slots' items again.
 */
public class QuickSlotButton extends ItemSlot {

	private static final QuickSlotButton[] instances = new QuickSlotButton[QuickSlot.SIZE];

	public static Char lastTarget = null;

	// the button whose item waits for a cell after a tap on it, and the listener that waits
	private static QuickSlotButton targeting = null;
	private static CellSelector.Listener targetListener = null;

	private final int slotNum;
	private boolean needsRefresh = true;

	public QuickSlotButton( int slotNum ) {
		super();
		this.slotNum = slotNum;
		instances[slotNum] = this;
	}

	@Override
	public void update() {
		if (needsRefresh) {
			needsRefresh = false;
			item( Dungeon.quickslot.getItem( slotNum ) );
		}
		super.update();
	}

	// an empty slot takes taps as well: it asks for its item
	@Override
	public void enable( boolean value ) {
		super.enable( value );
		active = true;
	}

	@Override
	protected void onClick() {
		if (!Dungeon.hero.ready) return;
		if (item == null) {
			selectItem();
			return;
		}

		if (targeting == this && GameScene.cellSelector.listener == targetListener && targetInView()) {
			GameScene.cellSelector.select( lastTarget.pos );
			return;
		}

		targeting = null;
		String action = item.defaultAction();
		if (action != null && Dungeon.hero.belongings.contains( item )) {
			item.execute( Dungeon.hero, action );
			if (item.usesTargeting && GameScene.cellSelector.listener != GameScene.defaultCellListener) {
				targeting = this;
				targetListener = GameScene.cellSelector.listener;
				InventoryPane.useTargeting();
			}
		}
	}

	@Override
	protected boolean onLongClick() {
		if (Dungeon.hero.ready) selectItem();
		return true;
	}

	private void selectItem() {
		GameScene.selectItem( new WndBag.ItemSelector() {
			@Override
			public String textPrompt() {
				return Messages.get( QuickSlotButton.class, "select_item" );
			}
			@Override
			public void onSelect( Item item ) {
				if (item != null) {
					Dungeon.quickslot.setSlot( slotNum, item );
					refresh();
				}
			}
		} );
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		if (instances[slotNum] == this) instances[slotNum] = null;
		if (targeting == this) targeting = null;
	}

	public static void target( Char target ) {
		if (target != null && target.isAlive() && target.alignment != Char.Alignment.ALLY) {
			lastTarget = target;
		}
	}

	// whether the last target is alive and seen by the hero
	static boolean targetInView() {
		return lastTarget != null && lastTarget.isAlive() && lastTarget.pos >= 0
				&& lastTarget.pos < Dungeon.level.length() && Dungeon.level.heroFOV[lastTarget.pos];
	}

	// the slots show their items again at their next update
	public static void refresh() {
		for (QuickSlotButton b : instances) {
			if (b != null) b.needsRefresh = true;
		}
	}
}
