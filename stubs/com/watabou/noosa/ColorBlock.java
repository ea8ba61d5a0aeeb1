// Stand-in for the engine's ColorBlock: a solid rectangle, a 1x1 image scaled to
// its size (width() and height() are the size).
package com.watabou.noosa;

import com.watabou.gltextures.TextureCache;

public class ColorBlock extends Image {

	public ColorBlock( float width, float height, int color ) {
		super( TextureCache.createSolid( color ) );
		this.width = 1;
		this.height = 1;
		updateVertices();
		scale.set( width, height );
	}

	public void size( float width, float height ) {
		scale.set( width, height );
	}
}
