/*
 * Element-wise boolean OR of two arrays, written into result, or into a new array when result is
 * null.
 */
package com.obletra.shatteredpixeldungeon.utils;

//boolean array utilities
public class BArray {
	
	/**
	 * Covers every index of bArray1, so bArray2 must be at least as long.
	 */
	public static boolean[] or(boolean[] bArray1, boolean[] bArray2, boolean[] result){
		return or(bArray1, bArray2, 0, bArray1.length, result);
	}
	
	public static boolean[] or(boolean[] bArray1, boolean[] bArray2, int start, int length, boolean[] result){
		if (result == null) result = new boolean[length];
		for (int i = start; i < start+length; i++) {
			result[i] = bArray1[i] || bArray2[i];
		}
		return result;
	}
	
}
