package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

public class DandelionFluffParticle extends Image {

	/**
	 * Built once by the first constructor from that instance's texture, as 12x12 frames. Every
	 * reset picks one of frames 0-3.
	 */
	private static TextureFilm film;

	private float left;
	private float lifespan;

	private float baseScale;

	// burst state
	private boolean isBurst;
	private float windBaseX;
	private float baseSpeedY;
	private float tiltAmp;

	// per-particle randomness
	private float phase;      // random phase
	private float swayFreq;      // sway frequency
	private float swayAmp;       // sway strength

	public static final Emitter.Factory FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			DandelionFluffParticle p = (DandelionFluffParticle) emitter.recycle(DandelionFluffParticle.class);
			p.reset(x, y);
		}

		@Override
		public boolean lightMode() {
			return false;
		}
	};

	public static final Emitter.Factory BURST_FACTORY = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			DandelionFluffParticle p = (DandelionFluffParticle) emitter.recycle(DandelionFluffParticle.class);
			p.resetBurst(x, y, index);
		}

		@Override
		public boolean lightMode() {
			return false;
		}
	};

	public DandelionFluffParticle() {
		super("fpd/png/dandelion_fluff.png");
		if (film == null) {
			film = new TextureFilm(texture, 12, 12);
		}
		// Center origin
		origin.set(6f, 6f);
	}

	public void reset(float x, float y) {
		revive();

		isBurst = false;

		int idx = Random.Int(4);
		frame(film.get(idx));

		this.x = x - origin.x + Random.Float(-1.5f, 1.5f);
		this.y = y - origin.y + Random.Float(-1.5f, 1.5f);

		lifespan = Random.Float(0.85f, 1.15f);
		left = lifespan;

		baseScale = Random.Float(0.85f, 1.15f);
		scale.set(baseScale * 0.4f);

		phase = Random.Float(6.283185f);
		swayFreq = Random.Float(3.0f, 4.5f);
		swayAmp = Random.Float(1.5f, 2.5f);
		// current (non-burst) behavior
		windBaseX = 0f;
		baseSpeedY = Random.Float(-1.8f, -0.6f);
		tiltAmp = Random.Float(6f, 12f);

		// initial speed
		speed.set(windBaseX, baseSpeedY);
		// Only lasts until the first update, which rewrites speed every frame in floating mode.
		acc.set(0, 0);

		am = 0f;
	}

	/**
	 * A more eye-catching burst
	 * - Radial burst + drag (instead of single-direction push)
	 * - Slightly stronger sway / flutter
	 * - Slightly longer life + larger initial pop, so it "blooms and disperses" visually
	 */
	public void resetBurst(float x, float y, int emitIndex) {
		revive();

		isBurst = true;

		// Random frame 0-3
		int idx = Random.Int(4);
		frame(film.get(idx));

		this.x = x - origin.x;
		this.y = y - origin.y;

		// More eye-catching: slightly lengthen the burst visual
		lifespan = Random.Float(1.2f, 1.8f);
		left = lifespan;

		baseScale = Random.Float(0.85f, 1.35f);
		scale.set(baseScale * 0.6f);

		phase = Random.Float(6.283185f);
		// stronger flutter
		swayFreq = Random.Float(3.0f, 5.0f);
		swayAmp  = Random.Float(10f, 20f);

		windBaseX = Random.Float(-6f, 6f);
		baseSpeedY = Random.Float(-7f, -1f);
		tiltAmp = Random.Float(12f, 22f);

		// burst velocity
		float ang = Random.Float(6.283185f);
		float v = Random.Float(30f, 75f);
		speed.set(v * (float)Math.cos(ang), v * (float)Math.sin(ang));

		// drag to avoid endless spreading
		acc.set(-speed.x * 2.2f, -speed.y * 2.2f);

		am = 0.4f;
	}

	/**
	 * Keep at the target cell (no radial spreading), only subtle floating
	 */
	public void resetInCell(float x, float y) {
		revive();

		isBurst = false;

		int idx = Random.Int(4);
		frame(film.get(idx));

		this.x = x - origin.x + Random.Float(-0.8f, 0.8f);
		this.y = y - origin.y + Random.Float(-0.8f, 0.8f);

		lifespan = Random.Float(0.85f, 1.15f);
		left = lifespan;

		baseScale = Random.Float(0.75f, 1.05f);
		scale.set(baseScale * 0.35f);

		phase = Random.Float(6.283185f);
		swayFreq = Random.Float(3.0f, 4.5f);
		swayAmp  = Random.Float(1.0f, 1.6f);  // Smaller range

		windBaseX = 0f;
		baseSpeedY = Random.Float(-1.5f, -0.5f); // Smaller vertical drift
		tiltAmp = Random.Float(6f, 12f);         // Smaller tilt

		speed.set(windBaseX, baseSpeedY);
		acc.set(0, 0);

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

		// Unlike the crystal particles, p runs from 0 up to 1. Example: p = 0.1 gives t = 0.5,
		// alpha 0.475, scale 0.65 * baseScale.
		float p = 1f - (left / lifespan);

		// Appearance/disappearance: 20% fade-in, 25% fade-out
		if (p < 0.20f) {
			float t = p / 0.20f;
			am = 0.95f * t;
			scale.set(baseScale * (0.30f + 0.70f * t));
		} else if (p > 0.75f) {
			// At p = 0.75, t = 1, which matches the plateau. At p = 1, alpha reaches 0 and scale
			// 0.4 * baseScale.
			float t = (1f - p) / 0.25f;
			am = 0.95f * t;
			scale.set(baseScale * (0.40f + 0.60f * t));
		} else {
			am = 0.95f;
			scale.set(baseScale);
		}

		// =========================
		// BURST: drift notably, then slowly settle into floating
		// =========================
		if (isBurst && (acc.x != 0f || acc.y != 0f)) {
			float spd = speed.length();
			// When speed is low, switch to non-burst floating mode
			if (spd < 8f) {
				acc.set(0, 0);
				isBurst = false;
			} else {
				// Points the sprite along its direction of travel, with a 90 degree offset.
				angle = (float)Math.toDegrees(Math.atan2(speed.y, speed.x)) + 90f;
				return;
			}
		}

		// =========================
		// Floating mode (normal or burst after being slowed)
		// =========================
		float sway = swayAmp * (float)Math.sin(p * swayFreq * Math.PI + phase);

		// A bit of vertical variation so it doesn't look like it's on "fixed rails"
		float bob = 3.0f * (float)Math.cos(p * swayFreq * 0.7f * Math.PI + phase * 1.3f);

		// With acc at zero, the speed set here is the only motion super.update applies on the next
		// frame.
		speed.x = windBaseX + sway;
		speed.y = baseSpeedY + bob;

		angle = speed.x * 2.2f + tiltAmp * (float)Math.sin(p * swayFreq * Math.PI + phase);
	}
}
