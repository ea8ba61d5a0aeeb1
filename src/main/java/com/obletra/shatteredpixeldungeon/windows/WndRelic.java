/*
 * Lays out a relic's title bar and description at a fixed width of 120, then at most one button
 * below them. The button is OK when obtained is true; otherwise it is a use button, added only
 * when the relic reports itself active. With neither button the window ends 4 below the
 * description.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * A relic's window: its picture, name and description. Shown just after the relic was obtained it
 * only closes; opened from the bag it offers the relic's use while the hero can use it.
 */
public class WndRelic extends Window {

	private static final int WIDTH = 120;
	private static final int BTN_HEIGHT = 18;
	private static final float GAP = 2;

	public WndRelic( final Relic relic, boolean obtained ) {
		super();

		IconTitle titlebar = new IconTitle( new ItemSprite( relic ), Messages.titleCase( relic.name() ) );
		titlebar.setRect( 0, 0, WIDTH, 0 );
		add( titlebar );

		RenderedTextBlock info = PixelScene.renderTextBlock( relic.desc(), 6 );
		info.maxWidth( WIDTH );
		info.setPos( 0, titlebar.bottom() + 2 * GAP );
		add( info );

		float pos = info.bottom() + 2 * GAP;

		if (obtained) {
			RedButton btnOk = new RedButton( Messages.get( this, "ok" ) ) {
				@Override
				protected void onClick() {
					hide();
				}
			};
			btnOk.setRect( 0, pos, WIDTH, BTN_HEIGHT );
			add( btnOk );
			pos = btnOk.bottom();
		} else if (relic.isActive()) {
			RedButton btnUse = new RedButton( relic.useName() ) {
				@Override
				protected void onClick() {
					hide();
					// The check is repeated at click time, so use runs only if the hero can still
					// use the relic then; the enabled state was set once, when the window opened.
					if (relic.canUse( Dungeon.hero )) {
						relic.use( Dungeon.hero );
					}
				}
			};
			btnUse.enable( relic.canUse( Dungeon.hero ) );
			btnUse.setRect( 0, pos, WIDTH, BTN_HEIGHT );
			add( btnUse );
			pos = btnUse.bottom();
		}

		// pos is the bottom of the last item, so it sets the window's height.
		resize( WIDTH, (int)pos );
	}
}
