/*
 * Builds a modal question window. The two constructors differ only in the header, an icon title
 * bar or a plain coloured title, each as wide as the window. Each constructor hands that header to
 * layoutBody, which stacks the message and one button per option below it and then sizes the
 * window. The width is chosen once from the screen orientation: 144 in landscape and 120
 * otherwise.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

/**
 * A question with a button per answer. A click on an answer closes the window and hands its index
 * to onSelect; closing it otherwise selects nothing.
 */
public class WndOptions extends Window {

	private static final int WIDTH_P = 120;
	private static final int WIDTH_L = 144;

	private static final int MARGIN 		= 2;
	private static final int BUTTON_HEIGHT	= 18;

	public WndOptions( Image icon, String title, String message, String... options ) {
		super();

		int width = PixelScene.landscape() ? WIDTH_L : WIDTH_P;

		IconTitle titlebar = new IconTitle( icon, title );
		titlebar.setRect( 0, 0, width, 0 );
		add( titlebar );

		layoutBody( titlebar, width, message, options );
	}

	public WndOptions( String title, String message, String... options ) {
		super();

		int width = PixelScene.landscape() ? WIDTH_L : WIDTH_P;

		RenderedTextBlock tfTitle = PixelScene.renderTextBlock( title, 9 );
		tfTitle.hardlight( TITLE_COLOR );
		tfTitle.maxWidth( width );
		tfTitle.setPos( 0, 0 );
		add( tfTitle );

		layoutBody( tfTitle, width, message, options );
	}

	private void layoutBody( Component title, int width, String message, String... options ) {

		// Each block starts 2 * MARGIN (4) below the one above it.
		float pos = title.bottom() + 2 * MARGIN;

		RenderedTextBlock tfMessage = PixelScene.renderTextBlock( 6 );
		tfMessage.text( message, width );
		tfMessage.setPos( 0, pos );
		add( tfMessage );

		pos = tfMessage.bottom() + 2 * MARGIN;

		for (int i = 0; i < options.length; i++) {
			final int index = i;
			RedButton btn = new RedButton( options[i] ) {
				@Override
				protected void onClick() {
					// hide runs before onSelect, so the window is already gone when the subclass
					// reacts; index is the option's position in options.
					hide();
					onSelect( index );
				}
			};
			btn.multiline = true;
			add( btn );

			btn.setRect( 0, pos, width, BUTTON_HEIGHT );
			// A button keeps the height of 18 unless its wrapped label needs more, in which case
			// it is laid out again at the taller height.
			float h = Math.max( BUTTON_HEIGHT, btn.reqHeight() );
			if (h > BUTTON_HEIGHT) {
				btn.setRect( 0, pos, width, h );
			}

			pos += h + MARGIN;
		}

		// pos ends one MARGIN past the last button, so that margin is taken off; e.g. two 18-high
		// buttons starting at 30 leave pos at 70, which gives a height of 68.
		resize( width, (int)(pos - MARGIN) );
	}

	public void onSelect( int index ) {
	}
}
