package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.levels.newfeatures.Shelf;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;

/**
 * The window of a shelf that holds nothing: its picture, name and what it says about it being
 * empty.
 */
public class WndShelf extends WndTitledMessage {

	public WndShelf() {
		super( new Image( "fpd/png/interactive_props_16.png", 16, 0, 16, 16 ),
				Messages.titleCase( Messages.get( Shelf.class, "name" ) ),
				Messages.get( WndShelf.class, "empty" ) );
	}
}
