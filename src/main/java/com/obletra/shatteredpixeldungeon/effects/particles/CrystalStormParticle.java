/*
 * Spawns hallow-crystal visual effects as pooled `Image` particles: each factory asks the emitter
 * to `recycle` a particle class, then calls that particle's `reset` or `resetBurst` to place it
 * and roll its random traits. `FACTORY` snaps the emit point to a cell centre and layers a floor
 * glow, one or two shards and sometimes a mist or spike there. `BURST_FACTORY` fires a single
 * shard outward from the exact point. Every particle counts `left` down from `lifespan`, drives
 * alpha and scale from the ratio `p = left / lifespan`, and kills itself at zero. All share one
 * lazily built 7x7 frame film of the specks texture.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

public class CrystalStormParticle {

	private static TextureFilm specksFilm = null;
	public static TextureFilm getSpecksFilm() {
		return getFilm();
	}
	/**
	 * The first call builds the film, and later calls return that same instance, so particle
	 * constructors can fetch frames without loading the texture again.
	 */
	private static TextureFilm getFilm() {
		if (specksFilm == null) {
			specksFilm = new TextureFilm( "effects/specks.png", 7, 7 );
		}
		return specksFilm;
	}

	/**
	 * Spikes and shards pick from this array with `Random.Int(length)`, so every entry is equally
	 * likely and adding an entry lowers the odds of the rest.
	 */
	public static final int[] HALLOW_CRYSTAL_COLORS = new int[]{
			0x00E5FF,
			0x33CCFF,
			0xFF33AA,
			0xFF66CC,
			0xAA44FF,
			0xC678FF,
			0xFFFFFF
	};

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			// snap to the center of the 16px cell
			float xT = ((int) (x / 16f)) * 16f + 8f;
			// The `(int)` cast truncates toward zero. For example, x = 37 gives 2 * 16 + 8 = 40,
			// while x = -5 gives 0 * 16 + 8 = 8.
			float yT = ((int) (y / 16f)) * 16f + 8f;

			((CrystalFloor) emitter.recycle( CrystalFloor.class )).reset( xT, yT );
			((CrystalShard) emitter.recycle( CrystalShard.class )).reset( xT, yT );
			// A second shard is added 60% of the time, so each call makes two or three particles
			// before the optional one below.
			if (Random.Float() < 0.60f) {
				((CrystalShard) emitter.recycle( CrystalShard.class )).reset( xT, yT );
			}

			// A single roll picks at most one extra particle: mist 35% of the time, spike for r in
			// [0.35, 0.55) (20%), and nothing for the remaining 45%.
			float r = Random.Float();
			if (r < 0.35f) {
				((CrystalMist) emitter.recycle( CrystalMist.class )).reset( xT, yT );
			} else if (r < 0.55f) {
				((CrystalSpike) emitter.recycle( CrystalSpike.class )).reset( xT, yT );
			}
		}

		@Override
		public boolean lightMode() {
			// This reports no light blending for this factory; spikes and shards still switch to
			// light mode inside their own `draw`.
			return false;
		}
	};

	public static final Emitter.Factory BURST_FACTORY = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			((CrystalShard) emitter.recycle( CrystalShard.class )).resetBurst( x, y );
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	public static class CrystalFloor extends Image {
		private float left;
		private float lifespan;
		private float baseScale;

		public CrystalFloor() {
			super( "effects/specks.png" );
			// The frame is set only here, because recycled instances keep it and `reset` never
			// changes it.
			frame( getSpecksFilm().get( 7 ) );
			origin.set( 3.5f, 3.5f );
		}

		public void reset( float x, float y ) {
			revive();

			// Subtracting the origin (the centre of the 7px frame) puts the sprite's centre on (x,
			// y).
			this.x = x - origin.x;
			this.y = y - origin.y;

			lifespan = Random.Float( 0.55f, 0.75f );
			left = lifespan;

			baseScale = Random.Float( 2.15f, 2.25f );
			scale.set( baseScale );

			hardlight( Random.Int( 2 ) == 0 ? 0x3DB8FF : 0x5599FF );

			speed.set( 0, 0 );
			acc.set( 0, 0 );
			am = 0f;
		}

		@Override
		public void update() {
			super.update();
			left -= Game.elapsed;
			if (left <= 0f) {
				kill();
				return;
			}

			// `p` falls from 1 to 0. `sin(p*PI)` is 0 at both ends and 1 at p = 0.5, so alpha
			// rises to 0.24 at mid-life and back to 0.
			float p = left / lifespan;
			// Fade-in -> fade-out
			am = 0.24f * (float) Math.sin( p * Math.PI );
			// Tiny flicker
			float bob = 1f + 0.04f * (float) Math.sin( left * 4.5f );
			// Using `left` as the clock gives a ±4% size pulse that is independent of lifespan.
			scale.set( baseScale * bob );
		}
	}

	public static class CrystalMist extends Image {
		private float left;
		private float lifespan;
		private float baseScale;

		public CrystalMist() {
			super( "effects/specks.png" );
			frame( getSpecksFilm().get( 13 ) );
			origin.set( 3.5f, 3.5f );
		}

		public void reset( float x, float y ) {
			revive();

			this.x = x - origin.x + Random.Float( -3f, 3f );
			this.y = y - origin.y + Random.Float( -3f, 3f );

			lifespan = Random.Float( 0.7f, 1.1f );
			left = lifespan;

			baseScale = Random.Float( 1.1f, 1.6f );
			// The first `update` sets scale to `baseScale * (1.4 - 0.4p)`, which is about 1.0
			// times base at p = 1 and grows to 1.4 times as p reaches 0.
			scale.set( baseScale * 0.7f );

			// Sparse, subtle colors
			hardlight( Random.Int( 2 ) == 0 ? 0x66DDFF : 0xFF88EE );

			// A negative y speed moves the mist upward on screen.
			speed.set( Random.Float( -4f, 4f ), Random.Float( -8f, -4f ) );
			// Acceleration opposes the horizontal speed at half its rate, slowing sideways drift,
			// while the vertical speed stays constant.
			acc.set( -speed.x * 0.5f, 0f );

			angle = Random.Float( 360f );
			angularSpeed = Random.Float( -45, 45 );

			am = 0f;
		}

		@Override
		public void update() {
			super.update();
			left -= Game.elapsed;
			if (left <= 0f) {
				kill();
				return;
			}

			float p = left / lifespan;
			am = 0.28f * (float) Math.sin( p * Math.PI );
			// Slowly expand and fade
			scale.set( baseScale * (1.4f - 0.4f * p) );
		}
	}

	public static class CrystalSpike extends Image {
		private float left;
		private float lifespan;
		private float baseScale;

		public CrystalSpike() {
			super( "effects/specks.png" );
			frame( getSpecksFilm().get( 2 ) );
			origin.set( 3.5f, 3.5f );
		}

		@Override
		public void draw() {
			// Additive light blending wraps only this draw and is then restored, so the mode does
			// not carry over to later visuals.
			Blending.setLightMode();
			super.draw();
			Blending.setNormalMode();
		}

		public void reset( float x, float y ) {
			revive();

			this.x = x - origin.x + Random.Float( -5f, 5f );
			this.y = y - origin.y + Random.Float( -5f, 5f );

			lifespan = Random.Float( 0.6f, 0.9f );
			left = lifespan;

			baseScale = Random.Float( 0.7f, 1.0f );
			scale.set( baseScale * 0.5f );

			hardlight( HALLOW_CRYSTAL_COLORS[Random.Int( HALLOW_CRYSTAL_COLORS.length )] );

			speed.set( 0, 0 );
			acc.set( 0, 0 );
			angle = Random.Float( -20f, 20f );
			angularSpeed = 0;

			am = 0f;
		}

		@Override
		public void update() {
			super.update();
			left -= Game.elapsed;
			if (left <= 0f) {
				kill();
				return;
			}

			float p = left / lifespan;
			// Sine alpha: local spike impression (up-down)
			am = 0.45f * (float) Math.sin( p * Math.PI );

			// The pulse is ±10% and faster (rate 6) than the floor's ±4% at rate 4.5.
			float bob = 1f + 0.10f * (float) Math.sin( left * 6f );
			scale.set( baseScale * bob );
		}
	}

	public static class CrystalShard extends Image {
		private float left;
		private float lifespan;

		private float targetScale;
		/**
		 * Each reset variant sets this flag, and `update` uses it to choose the burst or pop-in
		 * curve.
		 */
		private boolean isBurst;

		public CrystalShard() {
			super( "effects/specks.png" );
			origin.set( 3.5f, 3.5f );
		}

		@Override
		public void draw() {
			Blending.setLightMode();
			super.draw();
			Blending.setNormalMode();
		}

		public void reset( float x, float y ) {
			revive();

			isBurst = false;

			// One time in three uses frame 8; otherwise frame 2.
			int frameIdx = (Random.Int(3) == 0) ? 8 : 2;
			frame( getSpecksFilm().get( frameIdx ) );

			hardlight( HALLOW_CRYSTAL_COLORS[Random.Int( HALLOW_CRYSTAL_COLORS.length )] );

			// ring distribution (avoids clustering in the center)
			float t = Random.Float(6.283185f);
			// The radius starts at 1, never 0, so shards sit on a ring 1 to 6 px from the centre.
			float r = Random.Float(1f, 6f);
			float rx = (float)Math.cos(t) * r;
			float ry = (float)Math.sin(t) * r;
			this.x = x - origin.x + rx;
			this.y = y - origin.y + ry;

			lifespan = Random.Float( 0.45f, 0.7f );
			left = lifespan;

			targetScale = Random.Float( 0.85f, 1.35f );
			scale.set( targetScale * 0.30f );

			angle = Random.Float( 360f);
			// Lively spin
			angularSpeed = Random.Float( 450f, 850f ) * (Random.Int( 2 ) == 0 ? 1 : -1);

			// Violent tangential fling (staggered drift out) + slight rise
			float tangential = Random.Float( 16f, 30f ) * (Random.Int(2)==0 ? 1 : -1);
			// The vector (-sin t, cos t) is perpendicular to the ring offset, so shards spin
			// around the centre; subtracting 6 to 14 adds an upward lift.
			speed.set(
					-tangential * (float)Math.sin(t),
					 tangential * (float)Math.cos(t) - Random.Float(6f, 14f)
			);
			// Friction so it doesn't permanently stick on the target
			acc.set( -speed.x * 0.9f, -speed.y * 0.5f );

			am = 0f;
		}

		public void resetBurst( float x, float y ) {
			revive();

			isBurst = true;

			int frameIdx = (Random.Int( 2 ) == 0) ? 2 : 1;
			frame( getSpecksFilm().get( frameIdx ) );
			hardlight( HALLOW_CRYSTAL_COLORS[Random.Int( HALLOW_CRYSTAL_COLORS.length )] );

			this.x = x - origin.x;
			this.y = y - origin.y;

			// Short-lived burst
			lifespan = Random.Float( 0.35f, 0.55f );
			left = lifespan;

			targetScale = Random.Float( 0.9f, 1.4f );
			scale.set( targetScale );

			angle = Random.Float( 360f );
			angularSpeed = Random.Float( 600f, 1000f ) * (Random.Int(2)==0 ? 1 : -1);

			float a = Random.Float( 6.283185f );
			float v = Random.Float( 40f, 75f );   // speed intensity
			// `speed.polar` sets speed to length v at angle a in radians.
			speed.polar( a, v );
			// Drag cancels 1.5 times the speed per second (about 82% over the longest 0.55 s
			// life), and +30 on y pulls the shard downward.
			acc.set( -speed.x * 1.5f, -speed.y * 1.5f + 30f );

			am = 1f;
		}

		@Override
		public void update() {
			super.update();
			left -= Game.elapsed;
			if (left <= 0f) {
				kill();
				return;
			}

			float p = left / lifespan;
			float fade = 1f - p;

			// A burst shard fades linearly with `p` and shrinks from 1.0 to 0.4 of `targetScale`.
			if (isBurst) {
				am = p;
				float pop = 0.4f + 0.6f * (p);
				scale.set( targetScale * pop );
				return;
			}

			// Pop-in -> shrink-out
			if (fade < 0.25f) {
				// During the first quarter of life, `t` goes from 0 to 1; for example, fade =
				// 0.125 gives half scale and alpha 0.5.
				float t = fade / 0.25f;
				scale.set( targetScale * t );
				am = t;
			} else {
				// After the switch at p = 0.75, scale is 0.825 times target and alpha is 0.75, and
				// both fall with `p` until scale reaches 0.3 times target.
				float shrink = 0.3f + 0.7f * p;
				scale.set( targetScale * shrink );
				am = p;
			}
		}
	}
}
