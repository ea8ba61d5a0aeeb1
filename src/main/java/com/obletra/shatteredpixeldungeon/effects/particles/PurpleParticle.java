package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.ColorMath;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A violet spark of magic; BURST throws the sparks out from a point.
 */
public class PurpleParticle extends PixelParticle {

	public static final Emitter.Factory BURST = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((PurpleParticle)emitter.recycle( PurpleParticle.class )).resetBurst( x, y );
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public PurpleParticle() {
		super();

		lifespan = 0.5f;
	}

	public void resetBurst( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		speed.polar( Random.Float( PointF.PI2 ), Random.Float( 16, 32 ) );

		left = lifespan;
	}

	@Override
	public void update() {
		super.update();
		// fades from bright to dark violet as it dies
		color( ColorMath.interpolate( 0x220022, 0xFF88FF, left / lifespan ) );
		size( 3 * left / lifespan );
	}
}
