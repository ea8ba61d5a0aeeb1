// Stand-in for the engine's com.watabou.gltextures.SmartTexture: a texture that keeps its pixels in a
// libGDX Pixmap (the field bitmap). Nothing is uploaded to GL.
package com.watabou.gltextures;

import com.badlogic.gdx.graphics.Pixmap;
import com.watabou.glwrap.Texture;
import com.watabou.utils.RectF;

public class SmartTexture extends Texture {

	public int width;
	public int height;

	public Pixmap bitmap;

	public SmartTexture( Pixmap bitmap ) {
		super();
		bitmap( bitmap );
	}

	public void bitmap( Pixmap bitmap ) {
		this.bitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}

	public void reload() {
		bitmap( bitmap );
	}

	public int getPixel( int x, int y ) {
		return bitmap.getPixel( x, y );
	}

	// the crop of w x h pixels at (x, y), in texture coordinates
	public RectF uvRect( int x, int y, int w, int h ) {
		return new RectF(
			(float)x / width,
			(float)y / height,
			(float)(x + w) / width,
			(float)(y + h) / height );
	}
}
