package com.obletra.shatteredpixeldungeon.journal;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The item catalog: which item classes the player has seen, and how often each was used.
 */
public class Catalog {

	private static final LinkedHashSet<Class<?>> seen = new LinkedHashSet<>();
	private static final HashMap<Class<?>, Integer> useCount = new HashMap<>();

	public static void setSeen( Class<?> cls ){
		seen.add( cls );
	}

	public static boolean isSeen( Class<?> cls ){
		return seen.contains( cls );
	}

	// Counts one use of the item class; using an item also marks it seen.
	public static void countUse( Class<?> cls ){
		setSeen( cls );
		useCount.put( cls, useCount( cls ) + 1 );
	}

	public static int useCount( Class<?> cls ){
		Integer n = useCount.get( cls );
		return n == null ? 0 : n;
	}
}
