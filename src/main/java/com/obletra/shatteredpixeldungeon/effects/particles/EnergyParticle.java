/*
 * Energy motes that fly off at 24 to 32 pixels per second for one second, fading in and out while
 * shrinking from 4 pixels to nothing.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A mote of bright energy that drifts off and shrinks away.
 */
public class EnergyParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((EnergyParticle)emitter.recycle( EnergyParticle.class )).reset( x, y );
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public EnergyParticle() {
		super();

		lifespan = 1f;
		color( 0xFFFFAA );

		// The direction is picked only here, and reset leaves speed alone, so a recycled mote
		// flies off the same way as before.
		speed.polar( Random.Float( PointF.PI2 ), Random.Float( 24, 32 ) );
	}

	public void reset( float x, float y ) {
		revive();

		left = lifespan;

		this.x = x;
		this.y = y;
	}

	@Override
	public void update() {
		super.update();

		float p = left / lifespan;
		// Both branches give 1 at p 0.5, so alpha rises from 0 to full over the first half of the
		// life and falls back linearly over the second.
		am = p < 0.5f ? p * p * 4 : (1 - p) * 2;
		size( 4 * p );
	}
}
