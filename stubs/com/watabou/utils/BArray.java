// Stand-in for the engine's BArray: element-wise logic on boolean arrays (cell masks). The
// result goes to the given array, or to a new one when it is null.
package com.watabou.utils;

public class BArray {

	public static boolean[] not( boolean[] a, boolean[] result ) {
		int length = a.length;
		if (result == null) {
			result = new boolean[length];
		}
		for (int i = 0; i < length; i++) {
			result[i] = !a[i];
		}
		return result;
	}

	public static boolean[] or( boolean[] a, boolean[] b, boolean[] result ) {
		int length = a.length;
		if (result == null) {
			result = new boolean[length];
		}
		for (int i = 0; i < length; i++) {
			result[i] = a[i] || b[i];
		}
		return result;
	}

	public static boolean[] and( boolean[] a, boolean[] b, boolean[] result ) {
		int length = a.length;
		if (result == null) {
			result = new boolean[length];
		}
		for (int i = 0; i < length; i++) {
			result[i] = a[i] && b[i];
		}
		return result;
	}

}
