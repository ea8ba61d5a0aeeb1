package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.QuickSlot;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.ui.Component;

/**
 * The row of controls at the bottom of the game scene: wait a turn (a long press rests until
 * something happens), search, the backpack, and the quick slots. Each acts only while the hero is
 * ready for the player's next order.
 */
public class Toolbar extends Component {

	public static final int BTN_SIZE = 20;
	private static final int GAP = 1;

	IconButton btnWait;
	IconButton btnSearch;
	IconButton btnBackpack;
	QuickSlotButton[] btnQuick;

	@Override
	protected void createChildren() {

		add( btnWait = new IconButton( Icons.get( Icons.WAIT ) ) {
			@Override
			protected void onClick() {
				if (Dungeon.hero.ready) Dungeon.hero.rest( false );
			}
			@Override
			protected boolean onLongClick() {
				if (Dungeon.hero.ready) Dungeon.hero.rest( true );
				return true;
			}
		} );

		add( btnSearch = new IconButton( Icons.get( Icons.SEARCH ) ) {
			@Override
			protected void onClick() {
				if (Dungeon.hero.ready) Dungeon.hero.search( true );
			}
		} );

		add( btnBackpack = new IconButton( Icons.get( Icons.BACKPACK ) ) {
			@Override
			protected void onClick() {
				if (Dungeon.hero.ready) GameScene.show( new WndBag( Dungeon.hero.belongings.backpack ) );
			}
		} );

		btnQuick = new QuickSlotButton[QuickSlot.SIZE];
		for (int i = 0; i < QuickSlot.SIZE; i++) {
			add( btnQuick[i] = new QuickSlotButton( i ) );
		}

		// only as wide as its buttons, so that the level beside them takes taps
		setSize( (3 + QuickSlot.SIZE) * (BTN_SIZE + GAP) - GAP, BTN_SIZE );
	}

	@Override
	protected void layout() {
		float left = x;
		for (Button b : new Button[]{ btnWait, btnSearch, btnBackpack }) {
			b.setRect( left, y, BTN_SIZE, BTN_SIZE );
			left += BTN_SIZE + GAP;
		}
		for (QuickSlotButton b : btnQuick) {
			b.setRect( left, y, BTN_SIZE, BTN_SIZE );
			left += BTN_SIZE + GAP;
		}
	}
}
