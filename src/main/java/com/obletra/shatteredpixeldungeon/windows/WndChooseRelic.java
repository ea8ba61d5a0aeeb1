/*
 * Lists the relics the offer makes available to the hero, one row each: a take button and a square
 * info button that opens the relic's description. A take goes through offer.take; on success the
 * window hides and then the listener, if there is one, gets the relic, while a refusal logs a
 * warning and leaves the window open. With no relics a short message stands in for the rows. The
 * leave button at the bottom closes the window, whose height ends at that button.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.relics.RelicOffer;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * The relics of an offer, one of which the hero may take: a button per relic with its info beside
 * it. Taking one resolves the offer and tells the listener; the window can also be closed without
 * taking any, and then the offer stays open.
 */
public class WndChooseRelic extends Window {

	private static final int WIDTH		= 120;
	private static final int BTN_HEIGHT	= 20;
	private static final float GAP		= 2;

	public interface Listener {
		void onTaken( Relic relic );
	}

	public WndChooseRelic( final RelicOffer offer, final Listener listener ) {
		super();

		RenderedTextBlock title = PixelScene.renderTextBlock( Messages.get( this, "title" ), 9 );
		title.hardlight( TITLE_COLOR );
		title.maxWidth( WIDTH );
		title.setPos( (WIDTH - title.width()) / 2f, 0 );
		add( title );

		float pos = title.bottom() + 2 * GAP;

		ArrayList<Relic> relics = offer.available( Dungeon.hero );
		// With nothing to take, the message sits between the title and the leave button.
		if (relics.isEmpty()) {
			RenderedTextBlock none = PixelScene.renderTextBlock( Messages.get( this, "none" ), 6 );
			none.maxWidth( WIDTH );
			none.setPos( 0, pos );
			add( none );
			pos = none.bottom() + 2 * GAP;
		}

		for (final Relic relic : relics) {
			RedButton btnTake = new RedButton( Messages.titleCase( relic.name() ) ) {
				@Override
				protected void onClick() {
					// The window hides before the listener runs, so anything the listener shows
					// opens with this window already gone.
					if (offer.take( Dungeon.hero, relic )) {
						hide();
						if (listener != null) {
							listener.onTaken( relic );
						}
					} else {
						GLog.w( Messages.get( WndChooseRelic.class, "cant_take" ) );
					}
				}
			};
			btnTake.icon( new ItemSprite( relic ) );
			btnTake.leftJustify = true;
			// The take button is 120 - 20 - 2 = 98 wide, leaving a gap of 2 and then the 20-square
			// info button at 100.
			btnTake.setRect( 0, pos, WIDTH - BTN_HEIGHT - GAP, BTN_HEIGHT );
			add( btnTake );

			IconButton info = new IconButton( Icons.get( Icons.INFO ) ) {
				@Override
				protected void onClick() {
					GameScene.show( new WndTitledMessage( new ItemSprite( relic ),
							Messages.titleCase( relic.name() ), relic.desc() ) );
				}
			};
			info.setRect( WIDTH - BTN_HEIGHT, pos, BTN_HEIGHT, BTN_HEIGHT );
			add( info );

			pos = btnTake.bottom() + GAP;
		}

		RedButton btnLeave = new RedButton( Messages.get( this, "leave" ) ) {
			@Override
			protected void onClick() {
				hide();
			}
		};
		btnLeave.setRect( 0, pos, WIDTH, BTN_HEIGHT );
		add( btnLeave );

		resize( WIDTH, (int)btnLeave.bottom() );
	}
}
