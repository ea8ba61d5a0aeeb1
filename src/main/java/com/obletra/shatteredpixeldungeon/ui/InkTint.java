package com.obletra.shatteredpixeldungeon.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;

/**
 * Tinted copies of sprite sheets: the asset with every visible pixel blended towards the colour
 * of an ink id (the id is 0xRRGGBB), made once and kept in the texture cache.
 */
public class InkTint {

	// how far the pixels go towards the ink
	private static final float STRENGTH = 0.5f;

	// the cache key of the tinted copy; the copy is made the first time it is asked for
	public static String get( String asset, int ink ) {
		String key = asset + "#ink" + Integer.toHexString( ink );
		if (!TextureCache.contains( key )) {
			Pixmap src = TextureCache.getBitmap( asset );
			if (src == null) {
				// nothing to tint: the plain asset is used
				return asset;
			}
			SmartTexture tx = TextureCache.create( key, src.getWidth(), src.getHeight() );
			int ir = (ink >> 16) & 0xFF;
			int ig = (ink >> 8) & 0xFF;
			int ib = ink & 0xFF;
			for (int y = 0; y < src.getHeight(); y++) {
				for (int x = 0; x < src.getWidth(); x++) {
					int c = src.getPixel( x, y );	// RGBA8888
					int a = c & 0xFF;
					if (a == 0) {
						continue;
					}
					int r = (c >>> 24) & 0xFF;
					int g = (c >>> 16) & 0xFF;
					int b = (c >>> 8) & 0xFF;
					r = (int)(r + (ir - r) * STRENGTH);
					g = (int)(g + (ig - g) * STRENGTH);
					b = (int)(b + (ib - b) * STRENGTH);
					tx.bitmap.drawPixel( x, y, (r << 24) | (g << 16) | (b << 8) | a );
				}
			}
			src.dispose();
		}
		return key;
	}
}
