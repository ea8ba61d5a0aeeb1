// Stand-in for the engine's GameMath: small numeric helpers.
package com.watabou.utils;

public class GameMath {

	//value clamped into [min, max]
	public static float gate( float min, float value, float max ) {
		if (value < min) {
			return min;
		} else if (value > max) {
			return max;
		} else {
			return value;
		}
	}

}
