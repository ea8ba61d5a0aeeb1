/*
 * Earth clods that stay where they are placed, since no speed is given, and swell then dwindle
 * over 0.5 s. SMALL uses the same reset with half the base size.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.ColorMath;
import com.watabou.utils.Random;

/**
 * A clod of earth that lies where it lands, then fades; SMALL makes smaller clods.
 */
public class EarthParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((EarthParticle)emitter.recycle( EarthParticle.class )).reset( x, y );
		}
	};

	public static final Emitter.Factory SMALL = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((EarthParticle)emitter.recycle( EarthParticle.class )).resetSmall( x, y );
		}
	};

	public EarthParticle() {
		super();

		// Colour and tilt are chosen once per object, so a recycled clod keeps the ones it had
		// before.
		color( ColorMath.random( 0x444444, 0x777766 ) );
		angle = Random.Float( -30, 30 );

		lifespan = 0.5f;
	}

	public void reset( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		left = lifespan;
		size = 16;
	}

	public void resetSmall( float x, float y ) {
		reset( x, y );
		// This has to come after reset, which sets the size back to 16.
		size = 8;
	}

	@Override
	public void update() {
		super.update();

		float p = left / lifespan;
		// The size field stays the base while size(...) sets the drawn size, which follows a tent
		// over the life: with base 16 it is 0 at the start, 8 at p 0.5, 4 at p 0.25 and 0 at the
		// end.
		size( (p < 0.5f ? p : 1 - p) * size );
	}
}
