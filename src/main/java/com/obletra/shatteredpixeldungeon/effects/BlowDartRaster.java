/*
 * Computes each frame of a blow dart shot as a list of coloured pixels. `reset` fixes the
 * endpoints, direction, frame counts, seed and trail samples. Each `frame(t)` call then rebuilds
 * `out` from scratch. Frames must be requested in order from 0, because puff and splinter
 * particles are created on particular frames and advance one step per call. The seeded generator
 * makes the same seed and endpoints always yield the same pixels.
 */
package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import java.util.Arrays;

/**
 * Deterministic rasterizer for a blow dart: the dart with its tip and kapok
 * tail, a fading trail, a puff at launch and splinters on impact. Each frame
 * writes its pixels to {@link #out} as x, y, r, g, b, alpha.
 */
public final class BlowDartRaster {

	private static double[] rgb(int v) {
		return new double[]{ (v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff }; }

	/**
	 * Rounds half up: 2.5 gives 3 and -2.5 gives -2.
	 */
	public static int rnd(double v) { return (int) Math.floor(v + 0.5); }

	static final double[] TIP = rgb(0xDDD5B8), SHAFT = rgb(0xA8874F),
			SHAFT_D = rgb(0x7A5E34), KAPOK = rgb(0xE6DECB),
			KAPOK_D = rgb(0xB3A88F), PUFF = rgb(0xD0D6C8),
			SHADOW = rgb(0x0C140C), SPLINT = rgb(0xC9B07C),
			SPLINT_D = rgb(0x8A6D40), TIP_SHAFT = new double[]{
			(TIP[0] + SHAFT[0]) / 2.0, (TIP[1] + SHAFT[1]) / 2.0, (TIP[2] + SHAFT[2]) / 2.0};

	/**
	 * `total` is the frame count, `flight` is the first frame after landing, and `count` is the
	 * number of pixels currently held in `out`.
	 */
	public int total, flight, count;
	/**
	 * Six entries per pixel; `px` doubles the array when full.
	 */
	public double[] out = new double[768];

	private static final double[] AMP = {2, -2, 1.5, -1.5, 1, -1, 0.5, -0.5};

	private double ux, uy, dist, vstep;

	private int[] trailX = new int[64], trailY = new int[64];
	private double[] trailD = new double[64];
	private int trailN;

	private final double[] pX = new double[16], pY = new double[16], pVX = new double[16], pVY = new
			double[16], pGrav = new double[16], pDrag = new double[16];
	private final int[] pLife = new int[16], pMax = new int[16];

	private final double[][] pCol = new double[16][];

	private final double[] pA0 = new double[16];

	private int pN;

	/**
	 * 31-bit linear congruential state; `f` divides it by 2^31-1, giving values in [0, 1].
	 */
	private long rng;

	private final int[] offX = new int[16];

	private final int[] offY = new int[16];

	private int perpX, perpY;
	private int mx, my, tx, ty;

	private double f() {
		rng = (rng * 1103515245L + 12345L) & 0x7fffffffL;
		return rng / 2147483647.0;
	}

	private double randomBetween(double a, double b) {
		return a + (b - a) * f();
	}

	private void addParticle(double x, double y, double vx, double vy, int life, double[] col,
							 double grav, double drag, double alpha0) {
		// At most 16 particles live at once; extras are dropped.
		if ( pN >= 16 ) return;
		int i = pN++;
		pX[i] = x;
		pY[i] = y;
		pVX[i] = vx;
		pVY[i] = vy;
		pLife[i] = pMax[i] = life;
		pCol[i] = col;
		pGrav[i] = grav;
		pDrag[i] = drag;
		pA0[i] = alpha0;
	}

	private void stepParticles() {
		int w = 0;
		for (int i = 0; i < pN; i++) {
			// Each particle is drawn before it moves, with alpha falling linearly: life 4 and
			// alpha0 0.9 give 0.9, 0.675, 0.45, 0.225.
			if ( pLife[i] > 0 ) px( rnd( pX[i] ), rnd( pY[i] ), pCol[i], pA0[i] * pLife[i] / pMax[i] );
			pX[i] += pVX[i];
			pY[i] += pVY[i];
			pVX[i] *= pDrag[i];
			pVY[i] *= pDrag[i];
			pVY[i] += pGrav[i];
			pLife[i]--;
			if ( pLife[i] <= 0 ) continue;
			// Survivors are packed to the front in their original order.
			if ( w != i ) {
				pX[w] = pX[i];
				pY[w] = pY[i];
				pVX[w] = pVX[i];
				pVY[w] = pVY[i];
				pLife[w] = pLife[i];
				pMax[w] = pMax[i];
				pCol[w] = pCol[i];
				pGrav[w] = pGrav[i];
				pDrag[w] = pDrag[i];
				pA0[w] = pA0[i];
			}
			w++;
		}
		pN = w;
	}

	private void buildTrail() {
		double totalX = tx - mx, totalY = ty - my;
		// One sample per pixel step along the longer axis. A zero-length shot leaves the trail
		// empty.
		int steps = Math.max( Math.abs( (int) totalX ), Math.abs( (int) totalY ) );
		trailN = 0;
		if ( steps < 1 ) return;
		if ( trailX.length < steps + 1 ) {
			trailX = new int[steps + 1];
			trailY = new int[steps + 1];
			trailD = new double[steps + 1];
		}
		double pathLen = Math.hypot( totalX, totalY );
		for (int k = 0; k <= steps; k++) {
			double q = k / (double) steps;
			trailX[k] = rnd( mx + totalX * q );
			trailY[k] = rnd( my + totalY * q );
			trailD[k] = q * pathLen;
		}
		trailN = steps + 1;
	}

	private void perp(double ux, double uy) {
		double px = -uy, py = ux;
		// Keeps the perpendicular with negative y, or non-positive x when y is zero, so the tail's
		// side pixels land on a fixed side for either travel direction.
		if ( py > 0 || (py == 0 && px > 0) ) {
			px = -px;
			py = -py;
		}
		int ppx = rnd( px ), ppy = rnd( py );
		if ( ppx == 0 && ppy == 0 ) {
			ppx = 0;
			ppy = -1;
		}
		perpX = ppx;
		perpY = ppy;
	}

	private void px(int x, int y, double[] col, double a) {
		if ( !(a > 0) ) return;
		if ( a > 1 ) a = 1;
		int i = count * 6;
		if ( i + 6 > out.length ) out = Arrays.copyOf( out, out.length * 2 );
		out[i] = x;
		out[i + 1] = y;
		out[i + 2] = col[0];
		out[i + 3] = col[1];
		out[i + 4] = col[2];
		out[i + 5] = a;
		count++;
	}

	private int lineOffsets(double ux, double uy, double len) {
		double cheb = Math.max( Math.abs( ux ), Math.abs( uy ) );
		int n = Math.max( 2, rnd( LevelEffectCallback.linearMap(1, cheb, 1.5, len * cheb) ) );
		// Offsets step back from the head so the dominant axis moves one pixel per index. For (1,
		// 0) this gives (0,0), (-1,0), (-2,0); for a diagonal it gives (-k,-k).
		for (int k = 0; k < n; k++) {
			offX[k] = rnd( -k * ux / cheb );
			offY[k] = rnd( -k * uy / cheb );
		}
		return n;
	}

	private void dartPx(int cx, int cy, int k, int side, double[] col, double dim, double fade) {
		px( cx + offX[k] + perpX * side, cy + offY[k] + perpY * side, col, dim * fade );
	}

	private void drawDart(int cx, int cy, double ux, double uy, int from, double fade,
						  boolean clipped) {
		// Index 0 is the tip and the last two indices are the kapok tail. With `from` 2, the tip
		// and its blend pixel are skipped, as for a dart stuck in the target.
		int dartLen = 8;
		int n = lineOffsets( ux, uy, dartLen );
		perp( ux, uy );
		boolean fullDrawn = true, interiorFull = true;
		if ( clipped ) {
			// only pixels not behind the launch point are drawn
			int visible = 0;
			for (int k = 0; k < n; k++) {
				double relTransformed =
						(cx + offX[k] - mx) * ux + (cy + offY[k] - my) * uy;
				if ( relTransformed >= -0.5 ) visible++;
			}
			// Offsets run backwards, so the hidden pixels are the highest indices and shortening
			// `n` removes exactly them. The remaining tail is then drawn as plain shaft.
			if ( visible < n ) {
				n = Math.max( 2, visible );
				fullDrawn = interiorFull = false;
			}
		}
		if ( fullDrawn && from == 0 ) {
			// The shadow lies two pixels below the shaft and appears only for a whole dart in
			// flight.
			for (int k = 1; k < n - 2; k++)
				px( cx + offX[k], cy + offY[k] + 2, SHADOW, 0.32 * fade );
		}
		for (int k = from; k < n - 2; k++) {
			double[] c = k == 0 ? TIP : k == 1 ? TIP_SHAFT
					: (k % 3 == 0 ? SHAFT_D : SHAFT);
			dartPx( cx, cy, k, 0, c, 1, fade );
		}
		if ( !interiorFull ) {
			for (int k = Math.max( from, n - 2 ); k < n; k++)
				dartPx( cx, cy, k, 0, SHAFT, 1, fade );
		} else {
			dartPx( cx, cy, n - 2, 0, KAPOK, 1, fade );
			dartPx( cx, cy, n - 2, 1, KAPOK, 1, fade );
			dartPx( cx, cy, n - 2, -1, KAPOK_D, 1, fade );
			dartPx( cx, cy, n - 1, 0, KAPOK_D, 1, fade );
			dartPx( cx, cy, n - 1, 1, KAPOK_D, 0.5, fade );
		}

	}

	private void makePuff() {
		double pX = -uy, pY = ux;
		for (int i = 0; i < 6; i++) {
			double speed = randomBetween( 0.35, 1.0 ) * 1.7;
			double side = randomBetween( -0.35, 0.35 );
			addParticle(mx + ux * randomBetween( 0, 1.5 ),
					my + uy * randomBetween( 0, 1.5 ),
					pX * side + ux * speed, pY * side + uy * speed,
					(int) randomBetween( 4, 7 ), PUFF, -0.04, 0.78, 0.9);
		}
	}

	private void makeSplinters() {
		double pX = -uy, pY = ux;
		for (int i = 0; i < 5; i++) {
			double side = randomBetween( -1.4, 1.4 );
			double speed = randomBetween( 0.6, 1.3 );
			addParticle(tx, ty, (pX * side + -ux * 1.3) * speed,
					(pY * side + -uy * 1.3) * speed - 0.4,
					(int) randomBetween( 4, 8 ),
					i % 2 == 0 ? SPLINT : SPLINT_D, 0.22, 0.85, 1.0);
		}
	}

	public void frame(int t) {
		count = 0;
		if ( t == 0 ) makePuff();

		double[] col;
		double a;
		// Travel covered by frame t, at 24 pixels per frame, capped at the full distance. Samples
		// within 4 pixels of the dart stay hidden.
		double reveal = Math.min( dist, vstep * t );
		for (int i = 0; i < trailN; i++) {
			if ( trailD[i] > reveal - 4 ) continue;
			double birth = trailD[i] / vstep;
			// Samples fade over 7 frames after the dart passes. For a 100-pixel shot, the point at
			// 24 has birth 1, and at t=3 its alpha is (24/72*0.55+0.45)*(5/7)*0.62 ≈ 0.28.
			a = (trailD[i] / Math.max( 1, reveal ) * 0.55 + 0.45)
					* ((1 - (t - birth) / 7.0) * 0.62);
			if ( a > 0.02 ) px( trailX[i], trailY[i], KAPOK, a );
		}

		if ( t < flight ) {
			// Position is sampled mid-frame: with flight 5, frame 0 sits at 0.5/5.5 ≈ 9% of the
			// path.
			double p = Math.min( 1, (t + 0.5) / (flight + 0.5) );
			drawDart( rnd( mx + (tx - mx) * p ), rnd( my + (ty - my) * p ),
					ux, uy, 0, 1.0, true );
		} else {
			int e = t - flight;
			if ( e == 0 ) makeSplinters();
			if ( e == 0 || e == 1 ) {
				// Four diagonal sparkle pixels at distance 2, then at distance 3 with half alpha.
				int d = e == 0 ? 2 : 3;
				double ea = e == 0 ? 1 : 0.5;
				col = TIP;
				px( tx + d, ty + d, col, ea );
				px( tx + d, ty - d, col, ea );
				px( tx - d, ty + d, col, ea );
				px( tx - d, ty - d, col, ea );
			}
			if ( e < 12 ) {
				// The embedded dart wobbles by AMP[e] * 0.17 radians, up to 0.34, for its first 8
				// impact frames.
				double ang = Math.atan2( uy, ux ) + (e < 8 ? AMP[e] : 0.0) * 0.17;
				a = 1.0;
				// The dart fades over impact frames 9 to 11: 0.75, 0.5, 0.25.
				if ( e >= 9 ) a = (12 - e) / 4.0;
				drawDart( tx, ty, Math.cos( ang ), Math.sin( ang ), 2, a, false );
			}
		}
		// Particles step last so ones created this frame are drawn on it.
		stepParticles();
	}

	public void reset(int mx, int my, int tx, int ty, long seed) {
		this.mx = mx;
		this.my = my;
		this.tx = tx;
		this.ty = ty;
		double dx = tx - mx, dy = ty - my;
		double size = Math.hypot( dx, dy );
		// A shot with no length gets direction (1, 0) and a single flight frame.
		if ( size < 1 ) {
			ux = 1;
			uy = 0;
			size = 1;
		} else {
			ux = dx / size;
			uy = dy / size;
		}
		dist = size;
		vstep = 24;
		// For example, a distance of 100 gives ceil(100/24) = 5 flight frames, and 16 more frames
		// follow for impact and fading.
		flight = Math.max( 1, (int) Math.ceil( size / vstep ) );
		total = flight + 16;
		rng = seed & 0x7fffffffL;
		pN = 0;
		count = 0;
		buildTrail();
	}
}
