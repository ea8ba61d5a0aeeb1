// Stand-in for the engine's ColorMath: blending of 0xAARRGGBB colour ints, channel by channel.
package com.watabou.utils;

public class ColorMath {

	//the colour a fraction p of the way from A to B
	public static int interpolate( int A, int B, float p ) {
		if (p <= 0) {
			return A;
		} else if (p >= 1) {
			return B;
		}

		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = (A >>> shift) & 0xFF;
			int b = (B >>> shift) & 0xFF;
			int c = (int)(a + (b - a) * p);
			result |= (c & 0xFF) << shift;
		}
		return result;
	}

	//p in [0, 1] runs along the colours in order: 0 is the first, 1 the last
	public static int interpolate( float p, int... colors ) {
		if (p <= 0) {
			return colors[0];
		} else if (p >= 1) {
			return colors[colors.length - 1];
		}
		int segment = (int)((colors.length - 1) * p);
		return interpolate( colors[segment], colors[segment + 1], p * (colors.length - 1) % 1 );
	}

	//a random colour between A and B
	public static int random( int A, int B ) {
		return interpolate( A, B, Random.Float() );
	}

}
