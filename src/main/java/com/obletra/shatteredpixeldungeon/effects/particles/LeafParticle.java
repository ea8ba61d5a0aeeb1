/*
 * Two leaf effects. LeafParticle is a short burst of shrinking pixels tossed upward and pulled
 * back down by constant gravity. Its colour is set before reset, either from a fixed green range
 * or from the current level's two colours. FallingLeaf drifts outward to one side and downward for
 * a few seconds. Its reset picks the side, speeds, shape and colour, and its update moves it by
 * hand each frame: a steady outward push plus a cosine sway, a tilt that follows its sideways
 * speed, a width that narrows as it tumbles, and a fade over its last fifth of life.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.noosa.Game;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.ColorMath;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class LeafParticle extends PixelParticle.Shrinking {

	public static final Emitter.Factory GENERAL = new Emitter.Factory() {

		@Override
		//random color between 0x004400 and 0x88CC44
		public void emit(Emitter emitter, int index, float x, float y) {
			LeafParticle p = (LeafParticle)emitter.recycle( LeafParticle.class );
			// The colour is set before reset, and reset leaves colour alone, so the chosen tint
			// survives.
			p.color( ColorMath.random( 0x004400, 0x88CC44 ) );
			p.reset( x, y );
		}
	};

	public static final Emitter.Factory LEVEL_SPECIFIC = new Emitter.Factory() {

		@Override
		//uses level's two main colors
		public void emit( Emitter emitter, int index, float x, float y ) {
			LeafParticle p = (LeafParticle)emitter.recycle( LeafParticle.class );
			// Reads Dungeon.level at emit time, so a level must be loaded whenever this factory
			// fires.
			p.color(ColorMath.random(Dungeon.level.color1, Dungeon.level.color2));
			p.reset( x, y );
		}
	};

	{
		// This instance initializer runs for every new leaf; reset changes neither lifespan nor
		// acc, so these values also hold for recycled leaves.
		lifespan = 1.2f;

		acc.set( 0, +25 );
	}

	public LeafParticle() {
		super();
	}

	public void reset( float x, float y ) {
		revive();

		this.x = x;
		this.y = y;

		// Launched upward at 20 px/s against a downward acceleration of 25 px/s², a leaf stops
		// rising after 0.8 s of its 1.2 s life.
		speed.set( Random.Float( -8, +8 ), -20 );

		left = lifespan;

		size = Random.Float(2, 3);
	}

	
	public static class FallingLeaf extends PixelParticle {

		public static final Emitter.Factory FACTORY = new Emitter.Factory() {

			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				FallingLeaf p = (FallingLeaf)emitter.recycle( FallingLeaf.class );
				float emitterX = emitter.x;
				// The side is +1 when the spawn point is at or right of the emitter's horizontal
				// middle. For an emitter at x 100 with width 16 the middle is 108, so x 110 gives
				// +1 and x 105 gives -1.
				float side = x >= emitterX + emitter.width * 0.5f ? 1f : -1f;
				p.reset( x, y, side );
			}
		};

		public static final Emitter.Factory FACTORY_LEFT = new Emitter.Factory() {

			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				FallingLeaf p = (FallingLeaf)emitter.recycle( FallingLeaf.class );
				p.reset( x, y, -1f );
			}
		};

		public static final Emitter.Factory FACTORY_RIGHT = new Emitter.Factory() {

			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				FallingLeaf p = (FallingLeaf)emitter.recycle( FallingLeaf.class );
				p.reset( x, y, 1f );
			}
		};

private static final int[] CHERRY_COLORS = {
	0xF8A5B5,
	0xFFAEC9,
	0xFCC8D1,
	0xFFE4E1,
	0xE6738A,
	0x6BB82D
};

public static final Emitter.Factory FACTORY_CHERRY_LEFT = new Emitter.Factory() {
	@Override
	public void emit(Emitter emitter, int index, float x, float y) {
		FallingLeaf p = (FallingLeaf)emitter.recycle( FallingLeaf.class );
		// reset applies a random green, so the cherry colour has to be set after it to take
		// effect; the last entry in CHERRY_COLORS is itself a green.
		p.reset( x, y, -1f );
		int[] pool = CHERRY_COLORS;
		int idx = Random.Int(pool.length);
		p.color(pool[idx]);
	}
};

public static final Emitter.Factory FACTORY_CHERRY_RIGHT = new Emitter.Factory() {
	@Override
	public void emit(Emitter emitter, int index, float x, float y) {
		FallingLeaf p = (FallingLeaf)emitter.recycle( FallingLeaf.class );
		p.reset( x, y, 1f );
		int[] pool = CHERRY_COLORS;
		int idx = Random.Int(pool.length);
		p.color(pool[idx]);
	}
};

		private float swayPhase;
		private float tumblePhase;
		private float swayFreq;   // radians per second
		private float glideSpeed; // sideways glide amplitude of the sway curve
		private float outwardSpeed; // constant outward velocity
		private float fallSpeed;  // downward speed
		private float tumbleSpeed; // angular speed during tumble
		private float leafLength; // base leaf length
		private float leafWidth;  // base leaf width

		public void reset( float x, float y, float side ) {
			revive();

			this.x = x;
			this.y = y;

			// Long lifetime so leaves drift down before fading.
			left = lifespan = Random.Float( 2.5f, 3.4f );
			swayFreq = Random.Float( 3.3f, 4.6f );
			swayPhase = Random.Float( 6.28f );
			glideSpeed = Random.Float( 5.5f, 8.5f );
			float outwardDir = side >= 0 ? 1f : -1f;
			float swirlSpread = Random.Float( 7.0f, 11.0f );
			outwardSpeed = outwardDir * swirlSpread;
			fallSpeed = Random.Float( 7.5f, 11.5f );

			// Speed and acceleration stay zero because update moves x and y directly.
			speed.set( 0, 0 );
			acc.set( 0, 0 );

			// Two leaf shapes: one elongated leaf and one slightly wider leaf.
			if (Random.Int(2) == 0) {
				leafWidth = Random.Float( 1.0f, 1.25f );
				leafLength = Random.Float( 2.0f, 2.5f );
			} else {
				leafWidth = Random.Float( 1.1f, 1.35f );
				leafLength = Random.Float( 1.7f, 2.1f );
			}
			scale.set( leafWidth, leafLength );
			// The scale is set here, but update recomputes scale.x every frame from leafWidth.
			origin.set( 0.5f );
			tumbleSpeed = Random.Float( 3.2f, 5.5f );
			tumblePhase = Random.Float( 6.28f );

			// Green leaf palette.
			int[] pool = {0x2D681B, 0x3E8A24, 0x489422, 0x62BD37, 0x6BB82D, 0x8CD63B, 0x9EAA28};
			int idx = Random.Int(pool.length);
			color(pool[idx]);
			am = 1f;
		}

		@Override
		public void update() {
			super.update();
			float dt = Game.elapsed;

			swayPhase += swayFreq * dt;
			tumblePhase += tumbleSpeed * dt;
			// Horizontal velocity swings between outwardSpeed minus and plus glideSpeed. With
			// outward 9 and glide 7, the leaf moves outward at 2 to 16 px/s; when glide exceeds
			// outward, the leaf briefly drifts back.
			x += (outwardSpeed + (float)Math.cos(swayPhase) * glideSpeed) * dt;

			y = Interpolation.advance(fallSpeed, 0.7f + 0.3f * (float)Math.abs(Math.sin(swayPhase)), dt, y);

			// Tilt synced to sideways motion: leaning right with +x drift, left with -x drift.
			float turnTilt = (outwardSpeed + (float)Math.cos(swayPhase) * glideSpeed) * 4.2f;
			// Clamp extreme tilts to avoid aggressive spinning at edges
			turnTilt = Math.max(-65f, Math.min(65f, turnTilt));
			// The clamp matters at the top of the range: 11 + 8.5 = 19.5 px/s times 4.2 is 81.9
			// degrees, which is cut to 65. Adding this ±12 wobble keeps angle within ±77 degrees.
			float wobble = (float)Math.sin(tumblePhase) * 12f; // small wobble similar to flutter
			angle = turnTilt + wobble;

			// Slight width modulation to emulate twisting facets.
			float widthFactor = Math.max(0.25f, (float) Math.abs( Math.cos(tumblePhase) ));
			// The 0.25 floor keeps the leaf at least a quarter of leafWidth wide when the tumble
			// cosine passes through zero.
			scale.x = leafWidth * widthFactor;
			scale.y = leafLength;

			// t falls from 1 to 0, and left is not changed in this method. Alpha stays at 1 until
			// the last 20% of life, then drops linearly to 0.
			float t = left / lifespan;
			if (t < 0.2f) {
				am = t / 0.2f;
			} else {
				am = 1f;
			}
		}
	}
}
