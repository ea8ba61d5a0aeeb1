package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;

/**
 * A pale green flicker of ghostly fire: a flame particle of another colour.
 */
public class ElmoParticle extends FlameParticle {

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((ElmoParticle)emitter.recycle( ElmoParticle.class )).reset( x, y );
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public ElmoParticle() {
		super();

		color( 0x22EE66 );
	}
}
