package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;

/**
 * The texture of a numbered action icon that is made at run time (one per number, kept in the
 * texture cache): a square of ICON_SIZE pixels whose colour is taken from the number.
 */
public class DynamicIcon extends SmartTexture {

	private static final int ICON_SIZE = 16;

	public DynamicIcon( int iconNum ) {
		super( TextureCache.create( "dynamic_icon_" + iconNum, ICON_SIZE, ICON_SIZE ).bitmap );

		// a colour of its own for every number, fully opaque
		int rgb = (iconNum * 0x9E3779B1) >>> 8;
		bitmap.setColor( (rgb << 8) | 0xFF );
		bitmap.fill();
	}
}
