/*
 * Black wisps that UP sends upward with a sideways drift of up to 8 pixels per second. Each lives
 * one second and fades out over the second half of its life.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * A wisp of darkness; UP sends it rising from where it appears.
 */
public class ShadowParticle extends PixelParticle.Shrinking {

	public static final Emitter.Factory UP = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((ShadowParticle)emitter.recycle( ShadowParticle.class )).resetUp( x, y );
		}
	};

	public ShadowParticle() {
		super();
		color( 0x000000 );
	}

	public void resetUp( float x, float y ) {
		revive();

		// The vertical speed is 32 to 48 pixels per second upward, since negative y is up on
		// screen.
		speed.set( Random.Float( -8, +8 ), Random.Float( -32, -48 ) );
		this.x = x;
		this.y = y;

		size = 6;
		left = lifespan = 1f;
	}

	@Override
	public void update() {
		super.update();
		float p = left / lifespan;
		// Stays opaque while p is at least 0.5, then falls linearly; p 0.25 gives alpha 0.5.
		am = p < 0.5f ? p * 2 : 1;
	}
}
