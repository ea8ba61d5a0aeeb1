package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.ColorMath;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A green drop of poison; SPLASH throws the drops out from a point.
 */
public class PoisonParticle extends PixelParticle {

	public static final Emitter.Factory SPLASH = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((PoisonParticle)emitter.recycle( PoisonParticle.class )).resetSplash( x, y );
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public PoisonParticle() {
		super();

		lifespan = 0.6f;

		acc.set( 0, +30 );
	}

	public void resetSplash( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		left = lifespan;

		speed.polar( Random.Float( PointF.PI2 ), Random.Float( 10, 20 ) );
	}

	@Override
	public void update() {
		super.update();
		// the drop brightens from dark to light green as it dies
		float p = left / lifespan;
		color( ColorMath.interpolate( 0x8844FF, 0x00FF00, p ) );
		size( 4 - (1 - p) * 2 );
	}
}
