package com.obletra.shatteredpixeldungeon;

import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.NinePatch;

/**
 * The frames of windows, buttons and slots, each a nine-patch region of the chrome texture.
 */
public class Chrome {

	public enum Type {
		WINDOW,
		TOAST_WHITE,
		TAG,
		SLOT,
		SLOT_EQUIP,
		RED_BUTTON,
		GREY_BUTTON,
		GREY_BUTTON_TR,
		BLANK
	}

	public static final String CHROME = "interfaces/chrome.png";

	// Texture cache key of the decorations drawn on celestial trait cards.
	public static final String CACHE_KEY_CELESTIAL_DECO = "celestial_decorations";

	// Each frame is a 20x20 region in one row of the chrome texture, with a 6 px border.
	private static final int FRAME = 20;
	private static final int BORDER = 6;

	public static NinePatch get( Type type ) {
		return new NinePatch( CHROME, type.ordinal() * FRAME, 0, FRAME, FRAME, BORDER );
	}

	// Makes the celestial decoration texture (cloud 26x14 at 0,0; star 9x9 at 28,0; wings 6x9 at
	// 38,0 and 45,0) unless it already exists.
	public static void ensureCelestialDecorationsTexture() {
		if (!TextureCache.contains( CACHE_KEY_CELESTIAL_DECO )) {
			TextureCache.create( CACHE_KEY_CELESTIAL_DECO, 51, 14 );
		}
	}
}
