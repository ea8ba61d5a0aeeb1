/*
 * Builds the window from top to bottom with pos as the running cursor: the title, the optional
 * body, a black box 16 high (64 for multiLine) with the text inside it, then the buttons. The
 * window is as wide as the box: 135, or 230 in landscape. The typed text lives only in input, and
 * every change to it is copied into textBox so the box shows it. Both buttons and the enter key
 * end in confirm, which closes the window before reporting.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.input.KeyEvent;
import com.watabou.noosa.ColorBlock;

/**
 * Asks for a line of text (or several, with multiLine). The text is typed on the keyboard: letters,
 * digits and spaces up to maxLength characters, backspace to delete, enter to confirm. The two
 * buttons hand the outcome and the text to onSelect and close the window; without a negative
 * text there is only the positive button.
 */
public class WndTextInput extends Window {

	private static final int WIDTH 			= 135;
	private static final int W_LAND_EXTRA	= 95;
	private static final int MARGIN 		= 2;
	private static final int BUTTON_HEIGHT	= 16;

	private final int maxLength;
	private final boolean multiLine;

	private final StringBuilder input = new StringBuilder();
	private final RenderedTextBlock textBox;

	public WndTextInput( final String title, final String body, final String initialValue,
						 final int maxLength, final boolean multiLine,
						 final String posTxt, final String negTxt ) {
		super();

		this.maxLength = maxLength;
		this.multiLine = multiLine;

		final int width = PixelScene.landscape() ? WIDTH + W_LAND_EXTRA : WIDTH;

		float pos = 0;

		RenderedTextBlock txtTitle = PixelScene.renderTextBlock( title, 9 );
		txtTitle.maxWidth( width );
		txtTitle.hardlight( TITLE_COLOR );
		txtTitle.setPos( (width - txtTitle.width()) / 2, pos );
		add( txtTitle );
		pos = txtTitle.bottom() + 2 * MARGIN;

		// A null or empty body adds nothing, not even spacing.
		if (body != null && !body.isEmpty()) {
			RenderedTextBlock txtBody = PixelScene.renderTextBlock( body, 6 );
			txtBody.maxWidth( width );
			txtBody.setPos( 0, pos );
			add( txtBody );
			pos = txtBody.bottom() + 2 * MARGIN;
		}

		float boxHeight = multiLine ? 64 : 16;

		ColorBlock box = new ColorBlock( width, boxHeight, 0xFF000000 );
		box.y = pos;
		add( box );

		textBox = PixelScene.renderTextBlock( 6 );
		textBox.maxWidth( width - 2 * MARGIN );
		textBox.setPos( MARGIN, pos + MARGIN );
		add( textBox );

		// An initial value longer than maxLength is cut to its first maxLength characters, so
		// input never starts over the limit.
		if (initialValue != null) {
			input.append( initialValue.length() > maxLength ? initialValue.substring( 0, maxLength ) : initialValue );
		}
		textBox.text( input.toString() );

		pos += boxHeight + MARGIN;

		RedButton positiveBtn = new RedButton( posTxt ) {
			@Override
			protected void onClick() {
				confirm( true );
			}
		};
		add( positiveBtn );

		if (negTxt != null) {
			RedButton negativeBtn = new RedButton( negTxt ) {
				@Override
				protected void onClick() {
					confirm( false );
				}
			};
			add( negativeBtn );
			// The two buttons split the width less one MARGIN; at 135 each is 66.5 wide, and the
			// negative one runs from 68.5 to 135.
			positiveBtn.setRect( 0, pos, (width - MARGIN) / 2f, BUTTON_HEIGHT );
			negativeBtn.setRect( positiveBtn.right() + MARGIN, pos, (width - MARGIN) / 2f, BUTTON_HEIGHT );
		} else {
			positiveBtn.setRect( 0, pos, width, BUTTON_HEIGHT );
		}

		pos += BUTTON_HEIGHT;

		resize( width, (int)pos );
	}

	/**
	 * hide runs first, so the window is closed by the time onSelect receives the outcome and the
	 * text.
	 */
	private void confirm( boolean positive ) {
		hide();
		onSelect( positive, getText() );
	}

	public String getText() {
		return input.toString();
	}

	@Override
	public boolean onSignal( KeyEvent event ) {
		if (event.pressed) {
			int code = event.code;
			char c = 0;
			// Key codes map to characters by their offset from the first key of each range, e.g.
			// the third letter key gives 'c'; letters always come out in lower case.
			if (code >= Input.Keys.A && code <= Input.Keys.Z) {
				c = (char)('a' + code - Input.Keys.A);
			} else if (code >= Input.Keys.NUM_0 && code <= Input.Keys.NUM_9) {
				c = (char)('0' + code - Input.Keys.NUM_0);
			} else if (code >= Input.Keys.NUMPAD_0 && code <= Input.Keys.NUMPAD_9) {
				c = (char)('0' + code - Input.Keys.NUMPAD_0);
			} else if (code == Input.Keys.SPACE) {
				c = ' ';
			} else if (code == Input.Keys.MINUS) {
				c = '-';
			} else if (code == Input.Keys.BACKSPACE) {
				if (input.length() > 0) {
					input.setLength( input.length() - 1 );
					textBox.text( input.toString() );
				}
				return true;
			} else if (code == Input.Keys.ENTER) {
				// In multiLine mode enter adds a line break while there is room; at maxLength, or
				// in single-line mode, it confirms the way the positive button does.
				if (multiLine && input.length() < maxLength) {
					input.append( '\n' );
					textBox.text( input.toString() );
				} else {
					confirm( true );
				}
				return true;
			}

			// A mapped key is consumed even when the text is full and the character is dropped.
			if (c != 0) {
				if (input.length() < maxLength) {
					input.append( c );
					textBox.text( input.toString() );
				}
				return true;
			}
		}
		// Released keys and keys with no mapping go on to the base window's handling.
		return super.onSignal( event );
	}

	// the outcome: positive for the first button, and the text as it stands
	public void onSelect( boolean positive, String text ) {
	}
}
