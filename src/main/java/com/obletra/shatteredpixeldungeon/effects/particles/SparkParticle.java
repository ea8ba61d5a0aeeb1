/*
 * White sparks: reset flings one upward and lets gravity pull it back, while resetStatic pins one
 * in place for 0.25 s. Both share an update that redraws each spark at a random size under its
 * shrinking cap, which makes it flicker.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * A white spark that flies off and goes out; resetStatic makes one that stays in place (a
 * trail).
 */
public class SparkParticle extends PixelParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((SparkParticle)emitter.recycle( SparkParticle.class )).reset( x, y );
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public SparkParticle() {
		super();

		size( 2 );
	}

	public void reset( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;
		size = 5;

		color( 0xFFFFFF );
		am = 1f;
		// Set here rather than in the constructor because resetStatic zeroes acc and speed, so a
		// spark recycled from a static one falls again.
		acc.set( 0, +50 );

		left = lifespan = Random.Float( 0.5f, 1.0f );

		speed.polar( -Random.Float( 3.1415926f ), Random.Float( 20, 40 ) );
	}

	public void resetStatic( float x, float y ) {
		// Calls reset first for position, colour and alpha, then overrides the life and the
		// motion; swapping the order would undo the overrides.
		reset( x, y );

		left = lifespan = 0.25f;

		acc.set( 0 );
		speed.set( 0 );
	}

	@Override
	public void update() {
		super.update();
		// For example, a base size of 5 with half the life left draws at a random size from 0 to
		// 2.5.
		size( Random.Float( size * left / lifespan ) );
	}
}
