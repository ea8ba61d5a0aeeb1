// Stand-in for the engine's Random: static random numbers drawn from a stack of seeded
// java.util.Random generators. pushGenerator(seed) makes a run of draws repeatable (level and
// quest generation); popGenerator returns to the generator beneath. The bottom one is unseeded.
package com.watabou.utils;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Random {

	private static final ArrayDeque<java.util.Random> generators = new ArrayDeque<>();

	static {
		resetGenerators();
	}

	public static synchronized void resetGenerators() {
		generators.clear();
		generators.push( new java.util.Random() );
	}

	public static synchronized void pushGenerator() {
		generators.push( new java.util.Random() );
	}

	public static synchronized void pushGenerator( long seed ) {
		generators.push( new java.util.Random( seed ) );
	}

	public static synchronized void popGenerator() {
		if (generators.size() > 1) {
			generators.pop();
		}
	}

	private static synchronized java.util.Random gen() {
		return generators.peek();
	}

	//a random float in [0, 1)
	public static float Float() {
		return gen().nextFloat();
	}

	//a random float in [0, max)
	public static float Float( float max ) {
		return Float() * max;
	}

	//a random float in [min, max)
	public static float Float( float min, float max ) {
		return min + Float() * (max - min);
	}

	//a random int in [0, max), 0 when max is not positive
	public static int Int( int max ) {
		return max > 0 ? gen().nextInt( max ) : 0;
	}

	//a random int in [min, max)
	public static int Int( int min, int max ) {
		return min + Int( max - min );
	}

	//a random int in [min, max], both inclusive
	public static int IntRange( int min, int max ) {
		return min + Int( max - min + 1 );
	}

	//a random int in [min, max], both inclusive, more likely near the middle (sum of two draws)
	public static int NormalIntRange( int min, int max ) {
		return min + (int)((Float() + Float()) * (max - min + 1) / 2f);
	}

	public static long Long() {
		return gen().nextLong();
	}

	//the index of an element picked with a chance proportional to its weight, -1 if all are 0
	public static int chances( float[] chances ) {
		int length = chances.length;

		float sum = 0;
		for (int i = 0; i < length; i++) {
			sum += chances[i];
		}

		float value = Float( sum );
		sum = 0;
		for (int i = 0; i < length; i++) {
			sum += chances[i];
			if (value < sum) {
				return i;
			}
		}

		return -1;
	}

	@SafeVarargs
	public static <T> T oneOf( T... array ) {
		return array[Int( array.length )];
	}

	public static <T> T element( T[] array ) {
		return element( array, array.length );
	}

	public static <T> T element( T[] array, int max ) {
		return max > 0 ? array[Int( max )] : null;
	}

	public static <T> T element( Collection<? extends T> collection ) {
		int size = collection.size();
		if (size <= 0) {
			return null;
		}
		int index = Int( size );
		if (collection instanceof List) {
			return ((List<? extends T>)collection).get( index );
		}
		Iterator<? extends T> it = collection.iterator();
		for (int i = 0; i < index; i++) {
			it.next();
		}
		return it.next();
	}

	public static <T> void shuffle( List<T> list ) {
		Collections.shuffle( list, gen() );
	}

	public static <T> void shuffle( T[] array ) {
		for (int i = array.length - 1; i > 0; i--) {
			int j = Int( i + 1 );
			T t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

}
