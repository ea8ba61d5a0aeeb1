// Stand-in for the engine's PixelParticle: a one-pixel image scaled to its
// size, that lives lifespan seconds (left counts down with Game.elapsed) and fades as it goes.
// Shrinking also shrinks from size to nothing.
package com.watabou.noosa.particles;

import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

public class PixelParticle extends Image {

	protected float size;

	protected float lifespan;
	protected float left;

	public PixelParticle() {
		super( TextureCache.createSolid( 0xFFFFFFFF ) );
		width = 1;
		height = 1;
		updateVertices();

		origin.set( +0.5f );
	}

	public void reset( float x, float y, int color, float size, float lifespan ) {
		revive();

		this.x = x;
		this.y = y;

		color( color );
		size( this.size = size );

		this.left = this.lifespan = lifespan;
	}

	@Override
	public void update() {
		super.update();

		if ((left -= Game.elapsed) <= 0) {
			kill();
		} else {
			am = left / lifespan;
		}
	}

	public void size( float value ) {
		scale.set( value );
	}

	public void size( float width, float height ) {
		scale.set( width, height );
	}

	public static class Shrinking extends PixelParticle {
		@Override
		public void update() {
			super.update();
			size( size * left / lifespan );
		}
	}
}
