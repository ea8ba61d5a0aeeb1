/*
 * Snow flakes thrown into the upper half-circle at 8 to 20 pixels per second and then pulled down
 * by gravity. Each has its own size and a life of 0.3 to 0.5 s.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A flake of snow kicked up from the ground: it scatters a little, drops back and fades.
 */
public class SnowDisperseParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((SnowDisperseParticle)emitter.recycle( SnowDisperseParticle.class )).reset( x, y );
		}
	};

	public SnowDisperseParticle() {
		super();
		color( 0xF0F8FF );
		acc.set( 0, 40 );
	}

	public void reset( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		speed.polar( -Random.Float( (float)Math.PI ), Random.Float( 8, 20 ) );
		size = Random.Float( 1f, 2f );
		left = lifespan = Random.Float( 0.3f, 0.5f );
		// Resetting alpha matters on reuse, because a recycled flake ended its last life with
		// alpha near 0.
		am = 1f;
	}

	@Override
	public void update() {
		super.update();
		// Keeps the drawn size at the random base for the whole life, so only alpha fades,
		// linearly with left/lifespan.
		size( size );
		am = left / lifespan;
	}
}
