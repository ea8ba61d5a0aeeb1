package com.obletra.shatteredpixeldungeon.mechanics.vfx;

/**
 * Smooth gradient noise for procedural visuals. The same coordinates always give the same value.
 */
public final class ProceduralNoise {

	// Lattice permutation, doubled so lookups need no wrapping; fixed so the noise is stable.
	private static final int[] PERM = new int[512];
	static {
		int[] p = new int[256];
		for (int i = 0; i < 256; i++) p[i] = i;
		java.util.Random r = new java.util.Random( 0x5EEDL );
		for (int i = 255; i > 0; i--) {
			int j = r.nextInt( i + 1 );
			int t = p[i]; p[i] = p[j]; p[j] = t;
		}
		for (int i = 0; i < 512; i++) PERM[i] = p[i & 255];
	}

	private static float fade( float t ) {
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static float lerp( float a, float b, float t ) {
		return a + t * (b - a);
	}

	// Dot product of the offset with one of eight gradient directions picked by the hash.
	private static float grad( int hash, float x, float y ) {
		switch (hash & 7) {
			case 0: return  x + y;
			case 1: return -x + y;
			case 2: return  x - y;
			case 3: return -x - y;
			case 4: return  x;
			case 5: return -x;
			case 6: return  y;
			default: return -y;
		}
	}

	/**
	 * Two-dimensional gradient noise at (x, y), roughly in [-1, 1] and 0 at whole-number points.
	 */
	public static float perlin2D( float x, float y ) {
		int xi = (int) Math.floor( x );
		int yi = (int) Math.floor( y );
		float xf = x - xi;
		float yf = y - yi;
		xi &= 255;
		yi &= 255;

		float u = fade( xf );
		float v = fade( yf );

		int aa = PERM[PERM[xi] + yi];
		int ab = PERM[PERM[xi] + yi + 1];
		int ba = PERM[PERM[xi + 1] + yi];
		int bb = PERM[PERM[xi + 1] + yi + 1];

		float x1 = lerp( grad( aa, xf, yf ), grad( ba, xf - 1, yf ), u );
		float x2 = lerp( grad( ab, xf, yf - 1 ), grad( bb, xf - 1, yf - 1 ), u );

		return Math.max( -1f, Math.min( 1f, lerp( x1, x2, v ) ) );
	}
}
