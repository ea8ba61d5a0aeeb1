package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;

/**
 * The common button of windows: a red chrome frame with a text.
 */
public class RedButton extends StyledButton {

	public RedButton( String label ) {
		this( label, 9 );
	}

	public RedButton( String label, int size ) {
		super( Chrome.Type.RED_BUTTON, label, size );
	}
}
