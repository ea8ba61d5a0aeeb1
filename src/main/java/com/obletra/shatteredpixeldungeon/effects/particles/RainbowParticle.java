/*
 * Sparks of a random colour that BURST flings in any direction at 16 to 32 pixels per second. They
 * stay opaque for the first half of their 0.5 s life, then fade and shrink to nothing.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A spark of a random bright colour; BURST throws the sparks out from a point.
 */
public class RainbowParticle extends PixelParticle {

	public static final Emitter.Factory BURST = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((RainbowParticle)emitter.recycle( RainbowParticle.class )).resetBurst( x, y );
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public RainbowParticle() {
		super();
		lifespan = 0.5f;
	}

	public void resetBurst( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		// Any 24-bit RGB value from 0 to 0xFFFFFF, picked afresh each time the particle is reused.
		color( Random.Int( 0x1000000 ) );

		speed.polar( Random.Float( PointF.PI2 ), Random.Float( 16, 32 ) );

		left = lifespan;
	}

	@Override
	public void update() {
		super.update();
		float p = left / lifespan;
		// For example, at p 0.25 alpha is 0.5 and the size is 1.
		am = p > 0.5f ? 1 : p * 2;
		size( 4 * p );
	}
}
