package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.windows.WndJournalItem;

/**
 * The small button in an item's window that opens the journal entry of the item (its picture,
 * name and description) over that window.
 */
public class ItemJournalButton extends IconButton {

	private final Item item;

	// the window of the item; the entry opens over it
	public ItemJournalButton( Item item, Window owner ) {
		super( Icons.get( Icons.INFO ) );
		this.item = item;
	}

	@Override
	protected void onClick() {
		GameScene.show( new WndJournalItem( new ItemSprite( item ),
				Messages.titleCase( item.name() ), item.desc() ) );
	}
}
