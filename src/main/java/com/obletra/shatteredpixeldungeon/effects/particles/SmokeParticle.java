/*
 * Smoke puffs with a random life of 0.6 to 1 s and a slight random drift, accelerated upward. They
 * grow from 8 to 16 pixels as they fade.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * A grey puff of smoke that drifts up, grows and fades.
 */
public class SmokeParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((SmokeParticle)emitter.recycle( SmokeParticle.class )).reset( x, y );
		}
	};

	public SmokeParticle() {
		super();

		color( 0x222222 );

		acc.set( 0, -40 );
	}

	public void reset( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		left = lifespan = Random.Float( 0.6f, 1f );
		speed.set( Random.Float( -4, +4 ), Random.Float( -8, +8 ) );
	}

	@Override
	public void update() {
		super.update();

		float p = left / lifespan;
		// Both branches give 0.4 at p 0.8, so alpha climbs from 0 to a peak of 0.4 in the first
		// fifth of the life, then thins to 0.
		am = p > 0.8f ? 2 - 2 * p : p * 0.5f;
		size( 16 - p * 8 );
	}
}
