/*
 * Rasterizes the splash at a given time into colored pixel rectangles: an expanding three-circle
 * ring, sixteen drops that arc out then rest and fade, a brief crown of columns, and dotted
 * follower trails. `frame` resets `out` and `count` and refills them for one pass. The ground pass
 * holds ring, drops and trails; the over pass holds only the crown. `reset` must precede
 * `addTrail` and `setVisibility`, since it clears the trail count and the mask.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

public final class FishDollRaster {

	public static final int PASS_GROUND = 1;
	public static final int PASS_OVER = 2;

	private static final double DUR_RING = .28;
	private static final double DUR_TRAIL = .45;

	/**
	 * Offset added before packing so negative circle offsets fit as positive values in the 20-bit
	 * key fields.
	 */
	private static final int siz = 1024;

	//drop kind = {travel px, arc height factor}
	private static final int[][] DROP_KIND = { {22, 6}, {32, 10} };
	//crown columns as {dx, length}
	private static final int[][] CROWN_COLS = { {-3,2}, {-1,3}, {1,3}, {3,2} };

	/**
	 * max(0.28, 0.82) + 0.01 = 0.83 s: drops rest until 0.8 s after they start, and the later drop
	 * kind starts 0.02 s late.
	 */
	public static double baseDuration() {
		return Math.max( DUR_RING, .8 + .02 ) + .01;
	}

	//midpoint circle; octant points are packed as x<<20|y to skip duplicates
	private void circle( int r, int color, double a ) {
		// Each loop pass adds at most 8 keys, and about 0.71r+1 passes run, so (r+2)*16 slots
		// suffice.
		long[] seen = new long[(r+2)*16];
		int n = 0, x = 0, y = r, d = 1-r;

		while (y >= x) {
			int[][] pts = {
				{y,x}, {x,y}, {-x,y}, {-y,x},
				{-y,-x}, {-x,-y}, {x,-y}, {y,-x}
			};
			for (int[] p : pts) {
				// E.g. point (-3,5) packs as 1021<<20 | 1029.
				long key = (long)(p[0]+siz) << 20 | (p[1]+siz);
				boolean dup = false;
				for (int i=0; i < n; i++) if (seen[i] == key) {
					dup = true;
					break;
				}
				if (!dup) seen[n++] = key;
			}
			x++;
			if (d < 0) d += 2*x+1;
			else { y--; d += 2*(x-y)+1; }
		}

		for (int i=0; i < n; i++) {
			long key = seen[i];
			// The low 20 bits hold y; y is squashed by 0.85 so the ring reads as a floor ellipse.
			quad( cx + (int)(key >> 20) - siz, (int)Math.rint( ((int)(key & 0xFFFFF) - siz)*.85 + cy ), 1, 1, color, a );
		}
	}

	//Bresenham line, drawing every other pixel
	private void dottedLine( int x, int y, int x2, int y2, int color, double a ) {
		int dx = Math.abs( x2-x ), dy = -Math.abs( y2-y );
		int sx = x < x2 ? 1 : -1, sy = y < y2 ? 1 : -1;
		int err = dx+dy, step = 0;
		while (true) {
			// Draws the 1st, 3rd, 5th... pixels; the end point is drawn only when the pixel count
			// is odd.
			if (step++ % 2 == 0) quad( x, y, 1, 1, color, a );
			if (x == x2 && y == y2) break;
			int e2 = 2*err;
			if (e2 >= dy) { err += dy; x += sx; }
			if (e2 <= dx) { err += dx; y += sy; }
		}
	}

	private void quad( int x, int y, int w, int h, int color, double a ) {
		if (a <= 0 || w <= 0 || h <= 0) return;
		//with a visibility mask, larger quads are split so each pixel is tested
		if (vis != null) {
			if (w > 1 || h > 1) {
				for (int yy = y; yy < y+h; yy++)
					for (int xx = x; xx < x+w; xx++)
						quad( xx, yy, 1, 1, color, a );
				return;
			}
			if (!visibleAt( x, y )) return;
		}
		// Each quad takes 8 slots: x, y, w, h, red, green, blue (0-255) and alpha. The array
		// doubles when full.
		int i = count*8;
		if (i+8 > out.length) out = Arrays.copyOf( out, out.length*2 );
		out[i] = x;
		out[i+1] = y;
		out[i+2] = w;
		out[i+3] = h;
		out[i+4] = color>>16 & 0xFF;
		out[i+5] = color>>8 & 0xFF;
		out[i+6] = color & 0xFF;
		out[i+7] = a;
		count++;
	}

	//5->30 px, easing out
	public static int ringRadius( double t ) {
		// t=0 gives 5, t=0.14 gives s=0.5 and rint(23.75)=24, and t=0.28 gives 30.
		double s = 1-t/DUR_RING;
		return (int)Math.rint( (1-s*s)*25 + 5 );
	}

	//effect center in pixels
	private int cx, cy;
	public double[] out = new double[4096];
	public int count;
	private final double[] jit = new double[16]; //8 rays x 2 kinds, angle noise +-0.15rad

	private boolean[] vis;
	private int visX0, visY0, visW, visH, tile = 16;

	private boolean visibleAt( int x, int y ) {
		if (vis == null) return true;
		// `floorDiv` keeps negative pixels in negative tiles, e.g. x=-1 maps to tile -1 and is
		// hidden.
		int tx = Math.floorDiv( x, tile ) - visX0, ty = Math.floorDiv( y, tile ) - visY0;
		return tx >= 0 && ty >= 0 && tx < visW && ty < visH && vis[ty*visW+tx];
	}

	//per-follower trails: start point, end point and start time
	private int trails;
	private int[] tsx = new int[4], tsy = new int[4];
	private int[] tex = new int[4], tey = new int[4];
	private double[] tt0 = new double[4];

	/**
	 * The returned index equals the follower index used by FishDollFX, because trails are added in
	 * follower order right after `reset`.
	 */
	public int addTrail( int x, int y ) {
		if (trails == tsx.length) {
			int l = trails*2;
			tsx = Arrays.copyOf( tsx, l ); tsy = Arrays.copyOf( tsy, l );
			tex = Arrays.copyOf( tex, l ); tey = Arrays.copyOf( tey, l );
			tt0 = Arrays.copyOf( tt0, l );
		}
		tsx[trails] = tex[trails] = x;
		tsy[trails] = tey[trails] = y;
		tt0[trails] = -1; //not started
		return trails++;
	}

	public void trailEnd( int i, int x, int y ) {
		tex[i] = x;
		tey[i] = y;
	}

	public void trailStart( int i, double t0 ) {
		tt0[i] = t0;
	}

	public boolean trailStarted( int i ) {
		return tt0[i] >= 0;
	}

	/**
	 * Needs 0.83 s and every started trail faded; trails that never started don't hold the effect
	 * open.
	 */
	public boolean finished( double t ) {
		if (t < baseDuration()) return false;
		for (int i=0; i < trails; i++) if (tt0[i] >= 0 && t-tt0[i] < DUR_TRAIL) return false;
		return true;
	}

	public void setVisibility( int x0, int y0, int w, int h, boolean[] v, int t ) {
		visX0 = x0;
		visY0 = y0;
		visW = w;
		visH = h;
		vis = v;
		tile = t;
	}

	public void reset( int ex, int ey, double[] noise ) {
		cx = ex;
		cy = ey;
		// With null noise, rays get no jitter; non-null noise needs at least 16 values.
		for (int i=0; i < jit.length; i++) jit[i] = noise != null ? noise[i] : 0;
		trails = 0;
		vis = null; //register every quad until the visibility is set
		count = 0;
	}

	public void frame( double t, int pass ) {
		count = 0;
		if (t < 0) return;

		// Any pass value other than the two constants draws both passes.
		boolean groundPass = pass != PASS_OVER;
		boolean crownPass = pass != PASS_GROUND;

		//ring expands and fades
		if (groundPass && t < DUR_RING) {
			int r = ringRadius( t );
			// Alpha halves once t reaches 70% of the ring time, about 0.196 s.
			double a = t/DUR_RING < 0.7 ? 1 : 0.5;
			circle( r, 0xDCF5FF, a );
			if (r > 7) circle( r-1, 0x5BC1E3, a );
			if (r > 10) circle( r-4, 0x2878AA, a*0.5 );
		}

		//drops arc outward, then rest and fade
		for (int i=0; groundPass && i < 8; i++) {
			for (int d=0; d < 2; d++) {
				// Eight rays at 45 degree steps; kind 1 drops start 0.02 s after kind 0.
				double ang = i*Math.PI/4 + jit[i*2+d];
				int lm = DROP_KIND[d][0], hh = DROP_KIND[d][1];
				double a = t - d*0.02;
				if (a < 0) continue;
				if (a < 0.3) {
					double k = a/0.3;
					double px = cx + Math.cos(ang)*lm*k;
					// The lift (1-k)*4*hh*k peaks at k=0.5 at hh px, e.g. 6 px up for kind 0.
					double py = Math.sin(ang)*lm*k*0.85 + cy - (1-k)*(hh*4*k);
					int ipx = (int)Math.rint( px );
					quad( ipx, (int)Math.rint( py ), 2, 1, 0xDCF5FF, 1 );
					quad( ipx, (int)Math.rint( py+1 ), 2, 1, 0x5BC1E3, 1 );
				} else if (a < .8) {
					// The resting drop sits at the end of its travel, 1 px left, fading at 0.6 s.
					double px = cx + Math.cos(ang)*lm - 1;
					double py = Math.sin(ang)*lm*0.85 + cy;
					quad( (int)Math.rint( px ), (int)Math.rint( py ), 2, 1, 0x2878AA, a < .6 ? 0.6 : 0.3 );
				}
			}
		}

		//crown columns above the center, briefly
		if (crownPass && t < .1) {
			for (int[] c : CROWN_COLS) {
				// Each column spans from cy-length-1 down to cy-2.
				quad( cx+c[0], cy-c[1]-1, 1, c[1], 0xDCF5FF, 1 );
			}
		}

		//trails fade and vanish after DUR_TRAIL
		for (int i=0; groundPass && i < trails; i++) {
			if (tt0[i] < 0) continue;
			double start = t-tt0[i];
			// A trail is skipped at its exact start instant and after DUR_TRAIL.
			if (start <= 0 || start >= DUR_TRAIL) continue;
			double a = start < 0.3 ? 0.5 : 0.25;
			dottedLine( tsx[i], tsy[i], tex[i], tey[i], 0x5BC1E3, a );
		}

	}
}
