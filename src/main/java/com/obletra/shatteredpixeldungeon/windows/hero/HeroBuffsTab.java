/*
 * Holds a scroll pane whose content is one slot per buff shown. setupList rebuilds the pane and
 * the slots from the hero's buffs, and layout stacks the slots at the width the supplier gives at
 * that moment. The slots list is kept alongside the content so that a tap can be matched to its
 * buff. Before the first setupList there is no pane, and layout does nothing.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.windows.WndInfoBuff;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.function.IntSupplier;

/**
 * The buffs page of the hero window: the hero's buffs that have an icon, one per line with the
 * icon and the name, in a scroll pane. A tap on a line shows the buff's window.
 */
public class HeroBuffsTab extends Component {

	private static final int GAP = 2;

	private final IntSupplier width;

	private ScrollPane pane;
	private ArrayList<BuffSlot> slots = new ArrayList<>();

	public HeroBuffsTab( IntSupplier width ) {
		super();
		this.width = width;
	}

	// the list of the buffs the hero has now
	public void setupList() {
		// The old pane is removed and destroyed so that repeated calls do not stack panes or keep
		// old slots.
		if (pane != null) {
			remove( pane );
			pane.destroy();
		}
		slots.clear();

		Component content = new Component();
		pane = new ScrollPane( content ) {
			@Override
			public void onClick( float x, float y ) {
				for (BuffSlot slot : slots) {
					// The first slot containing the tap opens its buff's window; a tap between
					// slots does nothing.
					if (slot.inside( x, y )) {
						GameScene.show( new WndInfoBuff( slot.buff ) );
						return;
					}
				}
			}
		};
		add( pane );

		// With no hero the pane stays empty.
		if (Dungeon.hero != null) {
			for (Buff buff : Dungeon.hero.buffs()) {
				// Buffs without an icon are left out of the list.
				if (buff.icon() != BuffIndicator.NONE) {
					BuffSlot slot = new BuffSlot( buff );
					slots.add( slot );
					content.add( slot );
				}
			}
		}

		layout();
	}

	@Override
	public void layout() {
		super.layout();

		if (pane == null) {
			return;
		}

		int w = width.getAsInt();
		float pos = 0;
		for (BuffSlot slot : slots) {
			slot.setRect( 0, pos, w, slot.height() );
			pos = slot.bottom() + GAP;
		}
		// pos ends one GAP past the last slot; it becomes the scrollable height, which is 0 when
		// there are no buffs.
		pane.content().setSize( w, pos );
		pane.setRect( x, y, w, height );
	}

	private static class BuffSlot extends Component {

		private Buff buff;

		private BuffIcon icon;
		private RenderedTextBlock txt;

		BuffSlot( Buff buff ) {
			super();
			this.buff = buff;

			icon = new BuffIcon( buff, true );
			add( icon );

			txt = PixelScene.renderTextBlock( Messages.titleCase( buff.name() ), 8 );
			add( txt );

			// A slot is as tall as the taller of its icon and its name, and each of the two is
			// centred vertically in it.
			height = Math.max( icon.height(), txt.height() );
		}

		@Override
		protected void layout() {
			icon.x = x;
			icon.y = y + (height - icon.height()) / 2f;
			PixelScene.align( icon );

			txt.setPos( icon.x + icon.width() + GAP, y + (height - txt.height()) / 2f );
			PixelScene.align( txt );
		}
	}
}
