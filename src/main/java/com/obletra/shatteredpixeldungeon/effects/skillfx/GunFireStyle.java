package com.obletra.shatteredpixeldungeon.effects.skillfx;

import Easing2.Interpolation;

/*
 * The per-weapon feel of a gun: the muzzle flash shape and size, recoil, jolt, screen shake,
 * casings, smoke, impact flash, and whether the tracer is a travelling comet or a hitscan
 * streak that dissolves into vapour.
 */
public class GunFireStyle implements Cloneable {

	// --- flash -------------------------------------------------------------------------
	/** how the muzzle flash spreads */
	public enum Flash { CONE, FAN }
	public Flash flash     = Flash.CONE;
	/** size of the main muzzle flash */
	public int   flashSize = 1;
	/** flash size used for auto-fire, see {@link #drawFlash} */
	public int   autoFlashSize = 0;

	// --- shot timing -------------------------------------------------------------------
	/** tracer speed */
	public float tracerSpeed = 960f;

	// --- the sprite --------------------------------------------------------------------
	/** muzzle recoil on fire */
	public int   recoil    = 1;
	/** screen-shake amplitude, 0 for none */
	public float shake     = 0;
	public float shakeTime = 0.06f;

	public int   jolt = 1;

	// --- tracer ------------------------------------------------------------------------
	/** comet length in dots */
	public int     tracerTail = 6;
	/** during auto-fire only every Nth shot draws a tracer */
	public int     tracerEvery = 3;
	public int     autoSmoke = 1;
	/** seconds between auto-fire shots */
	public float   autoInterval = 0.065f;
	public boolean overheatGlow = true;
	/** true: draw one instant streak along the whole path that then fades as vapour;
	 * false: draw a comet of {@link #tracerTail} dots chasing the head */
	public boolean hitscan     = false;
	/** how long a hitscan streak lingers as fading vapour */
	public float   vaporLife = 0.6f;

	// --- smoke -------------------------------------------------------------------------
	/** smoke-puff wisps when firing, 0 for a clean gun */
	public int   smoke = 3;

	// --- impact ------------------------------------------------------------------------
	public float hitFlash = 0.03f;
	public float impactScale = 1f;
	public float hitFlashCooldown = 0.35f;

	// --- ejecta ------------------------------------------------------------------------
	public enum Casing { NONE, BRASS, SHELL }
	public Casing casing = Casing.BRASS;
	/** seconds from the shot to the casing being ejected */
	public float casingDelay = 0.01f;

	/**
	 * All fields are primitives or enums, so the shallow clone is a fully independent copy. The
	 * fallback is unreachable while the class implements Cloneable, and it would return pistol
	 * defaults.
	 */
	public GunFireStyle copy() {
		try {
			return (GunFireStyle) clone();
		} catch (CloneNotSupportedException e) {
			return new GunFireStyle();
		}
	}

	/**
	 * Draws the muzzle flash at age {@code flash} seconds.
	 *
	 * @param auto  {@code true} → the auto-fire variant, sized by {@link #autoFlashSize}
	 * @param shot  the shot's index: odd shots get a cone one size larger
	 */
	public void drawFlash( PixelCanvas c, float ax, float ay, float dx, float dy, float flash, boolean auto, int shot ) {
		// A negative age draws nothing, so a flash scheduled ahead of time stays hidden until it
		// fires.
		if (flash < 0) return;

		if (auto) {
			// Alternating odd shots one size up makes consecutive auto shots flicker. After 0.02s
			// a plain cone is drawn with age 0.025, which lands in cone's middle band. Past 0.04s
			// nothing is drawn.
			if (flash < 0.02f) {
				int full = autoFlashSize;
				cone( c, ax, ay, dx, dy, (shot % 2 != 0) ? full + 1 : full, 0 );
			} else if (flash < 0.04f)
				cone( c, ax, ay, dx, dy, autoFlashSize, 0.025f );
			// Auto-fire never reaches the fan or flashSize.
			return;
		}

		// The parameter flash shadows the field, so this. is required here.
		if (this.flash == Flash.FAN) {
			fan( c, ax, ay, dx, dy, flash );
		} else {
			cone( c, ax, ay, dx, dy, flashSize, flash );
		}
	}

	/** a cone spreading from the muzzle, pixel by pixel, shrinking as it ages */
	public static void cone( PixelCanvas c, float ax, float ay, float dx, float dy, int size, float age ) {
		// Step spacing equals the length of (dx, dy); only a unit vector gives one pixel per step.
		float px = -dy, py = dx;        // perpendicular
		if (age < 0.02f) {

			int size2 = size*2;

			// The divisor size2+3 is one past the last step, so width stays above zero. For size
			// 1, steps run 0..4 and width runs from 1.5 down to about 0.49, a single pixel at the
			// tip.
			for (int step = 0; step <= size2+2; step++) {
				float t     = step;
				float width = (size+0.5f) * (float)Math.pow( 1 - t/(size2+3), 0.7 );
				for (int side = -(int)width; side <= (int)width; side++) {

					// White core in the first 45% of the length and the inner 60% of the width,
					// yellow up to 80% of the length, orange beyond.
					int     hot          = t < 0.45f*(size2+2) && Math.abs( side ) < width*0.6f
									   ? 0xFFFCEC : t < (size2+2)*0.8f ? 0xFFDE78 : 0xF6963C;
					c.plot( ax + dx*t + px*side, ay + dy*t + py*side, hot,
							Math.abs(side) < width ? 1f : 0.6f );
				}
			}
			// Two sparks per step, pushed further sideways the further out they are, giving a
			// spiky outline.
			for (int step = 1; step <= size+1; step++) {
				float flick = 0.7f;
				c.plot( ax + dx*step + px*(step+size), ay + dy*step + py*(step+size), 0xFFDE78, flick );
				c.plot( ax + dx*step - px*(step+size), ay + dy*step - py*(step+size), 0xFFDE78, flick );
			}

		} else if (age < 0.04f) {

			// Middle band: a short orange stub of size+2 pixels plus three glints. The last band
			// is one dim red pixel, then nothing after 0.06s.
			for (int step = 0; step <= size+1; step++)
				c.plot( ax + dx*step, ay + dy*step, 0xF6963C, 0.90f );

			c.plot( ax + px, ay + py, 0xF6963C, 0.6f );
			c.plot( ax - px, ay - py, 0xF6963C, 0.6f );
			c.plot( ax + dx, ay + dy, 0xFFDE78, 1f );

		} else if (age < 0.06f)

			c.plot( ax, ay, 0xC84628, 0.6f );

	}

	/**
	 * A wide fan (the shotgun): a cluster of diverging rays, the outer ones shorter,
	 * plus two bright side pixels while fresh.
	 */
	public void fan( PixelCanvas c, float ax, float ay, float dx, float dy, float age ) {

		if (age >= 0.06f) return;

		float baseAng = (float)Math.atan2( dy, dx );
		// Rays fan out in 10-degree steps, so five rays cover -20 to +20 degrees.
		final int rays = 5;
		for (int r = 0; r < rays; r++) {
			// spread the rays symmetrically about the barrel direction
			double ang = baseAng + Math.toRadians( (r - (rays - 1) / 2f) * 10 );
			// outer rays shorter; short + dim by the phase
			int   spread = Math.abs( r - 2 );
			float len    = Interpolation.divSubMul( spread, 4, 1, age < 0.02f ? 6 : 3 );
			// Rays step by cos/sin of the angle, so spacing is one pixel whatever the length of
			// (dx, dy).
			for (int s = 0; s <= (int)len; s++) {
				int hot = s < len * 0.5f && age < 0.02f ? 0xFFFCEC : age < 0.04f ? 0xFFDE78 : 0xF6963C;
				c.plot( ax + (float)Math.cos( ang )*s, ay + (float)Math.sin( ang )*s,
						hot, age < 0.04f ? 1f : 0.6f );
			}
		}
		// bright pixels to either side of the muzzle
		if (age < 0.02f) {
			c.plot( ax - dy, ay + dx, 0xFFFCEC, 1f );
			c.plot( ax + dy, ay - dx, 0xFFFCEC, 1f );
		}

	}

	// --- presets per weapon ------------------------------------------------------------

	public static GunFireStyle pistol() { return new GunFireStyle(); }

	/** the rifle preset without its shake, with light recoil and an early casing */
	public static GunFireStyle autoRifle() {
		// Built on rifle, so later rifle changes carry over except these three fields.
		GunFireStyle s = rifle();
		s.casingDelay = 0.01f;
		s.shake     = 0;
		s.recoil    = 1;
		return s;
	}

	public static GunFireStyle rifle() {
		GunFireStyle s = new GunFireStyle();
		s.flashSize = 2;
		s.recoil    = 2;
		s.tracerSpeed = 1700f;
		s.shake     = 1;
		s.tracerTail = 11;
		s.casingDelay = 0.26f;
		s.jolt       = 2;
		return s;
	}

	/** shell: fanned flash, heavy recoil and shake, a shell casing */
	public static GunFireStyle shotgun() {
		GunFireStyle s = new GunFireStyle();
		s.tracerSpeed = 900f;
		s.tracerTail = 4;
		s.flash     = Flash.FAN;
		s.flashSize = 2;
		s.recoil    = 3;
		s.shake     = 2;
		s.shakeTime = 0.10f;
		s.casing    = Casing.SHELL;
		s.smoke     = 6;
		s.hitFlash  = 0.05f;
		s.casingDelay = 0.42f;
		s.jolt       = 2;
		s.impactScale = 0.5f;
		return s;
	}

	public static GunFireStyle smg() {
		GunFireStyle s = new GunFireStyle();
		s.tracerSpeed = 1200f;
		s.tracerTail = 7;
		s.flashSize = 1;
		s.recoil    = 1;
		s.jolt       = 1;
		return s;
	}

	/** a hitscan streak that fades into a vapour trail */
	public static GunFireStyle sniper() {
		GunFireStyle s = new GunFireStyle();
		s.tracerSpeed = 6000f;
		s.flashSize = 3;
		s.recoil    = 2;
		s.shake     = 2;
		s.shakeTime = 0.12f;
		s.casingDelay = 0.52f;
		s.hitscan   = true;
		s.smoke     = 5;
		s.hitFlash  = 0.05f;
		s.jolt       = 3;
		s.impactScale = 1.5f;
		return s;
	}

	// =====================================================================================
	// Tracer drawing (the in-flight comet / hitscan streak and its fading vapour).
	// =====================================================================================

	/**
	 * Draws one tracer for this style, at age {@code age} (seconds) into its flight:
	 * either a fading comet chasing the head, or — for a hitscan style — a brief instant
	 * streak that dissolves into drifting vapour.
	 *
	 * @param c       the surface to draw into
	 * @param pellet  the tracer's path, duration and wobble seed
	 * @param age     seconds since launch
	 * @param p       the tracer colours
	 * @param primary {@code false} = the dimmer, shorter variant
	 */
	public void drawTracer( PixelCanvas c, GunShotFx.Pellet pellet, float age, BulletLook p, boolean primary ) {

		// The secondary tracer shifts the palette one step dimmer: core becomes mid and mid
		// becomes tail.
		int    core = primary ? p.core : p.mid;
		int    mid  = primary ? p.mid  : p.tail;
		int    tail = p.tail;
		final float dx = pellet.x1 - pellet.x0, dy = pellet.y1 - pellet.y0;
		// The floor of 1 avoids dividing by zero on a zero-length path; nx and ny are then 0.
		final float len = (float)Math.max( 1, Math.hypot( dx, dy ) );
		final float nx = dx/len, ny = dy/len;

		if (hitscan) {

			// a brief solid streak over the first instant
			if (age >= 0 && age < 0.02f)
				// skip the first 2px so the streak starts just past the muzzle
				c.line( pellet.x0 + nx*2, pellet.y0 + ny*2, pellet.x1, pellet.y1, core, 1f );

			// …then fading vapour puffs that wobble sideways and rise
			if (age >= 0.02f && age < 0.02f + vaporLife) {
				// One puff per 2px. For len 20, puffs 1..9 sit at 3, 5, …, 19px along the path.
				final int puffs = (int)(len/2 );
				final float since = age - 0.02f;
				// life runs 0 to 1 over vaporLife. When vaporLife is 0 the window above is empty,
				// so this division never happens.
				final float life = since / vaporLife;

				final float wobSeed = pellet.seed;
				final float perpX = -ny, perpY = nx;
				for (int i = 1; i < puffs; i++) {
					float along = i*2f + 1f;
					float fade = (float)Math.pow( 1 - life, 1.3 )*0.55f;
					float a    = Interpolation.pick( i*7%3, 0.2f, 0.6f, fade );
					// The wobble grows with life, so puffs start on the line and spread as they
					// age; the seed varies the phase per pellet.
					float wob  = (float)Math.sin( since*12f + (i*0.8f + wobSeed) )*0.8f*life;
					float rise = Interpolation.pick( i%3, 0.3f, 1f, since*5f );   // drifts up
					c.plot( Interpolation.drift( since, 3f, nx, pellet.x0 + nx*along + perpX*wob ),
							pellet.y0 + ny*along + perpY*wob - rise,
							p.vapor, a );
				}

			}

		} else {

			if (age < 0 || age > pellet.dur) return;
			final float t   = age / pellet.dur;
			final float hx  = pellet.x0 + dx * t;
			final float hy  = pellet.y0 + dy * t;
			int          tl = tracerTail;
			// For example, tracerTail 6 gives 4, and 4 gives 3.
			if (!primary) tl = Math.max( 3, tracerTail - 2 );
			// never paint dots behind the launch point
			final float travelled = len * t;
			for (int i = 0; i < tl; i++) {
				// Later dots lie further back, so the first one behind the launch point ends
				// drawing.
				if (travelled - i < 0) return;
				float     f   = 1 - (float)i/tl;
				// With tl 11, dots 0–1 are core, 2–6 mid, and 7–10 tail.
				final int col = i < Math.max( 1, tl/4 ) ? core : i < tl*0.6f ? mid : tail;
				c.plot( hx - nx*i, hy - ny*i, col, f*(primary ? 1f : 0.7f) );
			}
		}
	}

}
