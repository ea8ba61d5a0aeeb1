// Stand-in for the engine's SparseArray: a map from int keys (map cells) to values, kept in the
// order the keys were first put.
package com.watabou.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SparseArray<T> {

	private final LinkedHashMap<Integer, T> map = new LinkedHashMap<>();

	public T get( int key ) {
		return map.get( key );
	}

	public T put( int key, T value ) {
		return map.put( key, value );
	}

	public T remove( int key ) {
		return map.remove( key );
	}

	public boolean containsKey( int key ) {
		return map.containsKey( key );
	}

	public int[] keyArray() {
		int[] keys = new int[map.size()];
		int i = 0;
		for (int key : map.keySet()) {
			keys[i++] = key;
		}
		return keys;
	}

	public List<T> valueList() {
		return new ArrayList<>( map.values() );
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public void clear() {
		map.clear();
	}

}
