/*
 * Blood drops with two launches that share one update. FACTORY lets a drop fall from rest under
 * gravity over its 0.8 s life, and BURST flings it in any direction at 16 to 32 pixels per second.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A drop of blood: FACTORY drips it down, BURST sprays it out to all sides.
 */
public class BloodParticle extends PixelParticle.Shrinking {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((BloodParticle)emitter.recycle( BloodParticle.class )).reset( x, y );
		}
	};

	public static final Emitter.Factory BURST = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((BloodParticle)emitter.recycle( BloodParticle.class )).resetBurst( x, y );
		}
	};

	public BloodParticle() {
		super();

		color( 0xCC0000 );
		lifespan = 0.8f;

		acc.set( 0, +40 );
	}

	public void reset( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		left = lifespan;

		size = 4;
		speed.set( 0 );
	}

	public void resetBurst( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		speed.polar( Random.Float( PointF.PI2 ), Random.Float( 16, 32 ) );
		size = 4;

		// lifespan stays 0.8 from the constructor, so a burst drop starts at left/lifespan 0.625,
		// short of the fade-in window.
		left = 0.5f;
	}

	@Override
	public void update() {
		super.update();
		float p = left / lifespan;
		// Fades in while more than 60% of the life remains: a dripped drop goes from alpha 0 at p
		// 1 to full at p 0.6, and a burst drop begins at 0.9375.
		am = p > 0.6f ? (1 - p) * 2.5f : 1;
	}
}
