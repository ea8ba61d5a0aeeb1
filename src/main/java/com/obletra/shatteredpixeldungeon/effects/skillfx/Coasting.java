package com.obletra.shatteredpixeldungeon.effects.skillfx;

/**
 * Motion that starts fast and coasts to a stop.
 */
public final class Coasting {

	public static final class Curve {

		// the distance covered by time t (0..1) when the whole way is distance and the slowing
		// follows the given power: distance * (1 - (1 - t)^power)
		public static float coast( float t, float distance, float power ) {
			float u = 1f - Math.max( 0f, Math.min( 1f, t ) );
			return distance * (1f - (float)Math.pow( u, power ));
		}
	}
}
