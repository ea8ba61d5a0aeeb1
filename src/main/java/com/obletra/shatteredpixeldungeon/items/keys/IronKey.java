package com.obletra.shatteredpixeldungeon.items.keys;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * The key to a locked iron door; rooms with such a door leave one on their floor.
 */
public class IronKey extends Key {

	{
		image = ItemSpriteSheet.SOMETHING;
	}

	//for restoring from a bundle
	public IronKey() {
		this( 0 );
	}

	public IronKey( int depth ) {
		super( depth );
	}
}
