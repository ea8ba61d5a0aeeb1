/*
 * Defines explosion sparks that FACTORY takes from the emitter's pool. Each is placed, given a
 * random life under one second and flung upward, then pulled back down by gravity while it fades
 * in.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

/**
 * A bright fleck of an explosion that flies out from the blast and fades.
 */
public class BlastParticle extends PixelParticle.Shrinking {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((BlastParticle)emitter.recycle( BlastParticle.class )).reset( x, y );
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public BlastParticle() {
		super();

		color( 0xEE7722 );
		acc.set( 0, +50 );
	}

	public void reset( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		left = lifespan = Random.Float();

		size = 8;
		// A negative angle from 0 to π points into the upper half, because screen y grows
		// downward; the speed is 32 to 64 pixels per second.
		speed.polar( -Random.Float( 3.1415926f ), Random.Float( 32, 64 ) );
	}

	@Override
	public void update() {
		super.update();
		// Uses the raw seconds left, not a fraction of the life: a spark with a 0.9 s life starts
		// at alpha 0.5 and is opaque once 0.8 s remain, and one whose life is under 0.8 s is
		// opaque throughout.
		am = left > 0.8f ? (1 - left) * 5 : 1;
	}
}
