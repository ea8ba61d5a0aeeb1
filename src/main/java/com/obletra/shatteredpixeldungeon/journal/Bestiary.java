package com.obletra.shatteredpixeldungeon.journal;

import java.util.LinkedHashSet;

/**
 * The bestiary: which creatures the player has seen.
 */
public class Bestiary {

	private static final LinkedHashSet<Class<?>> seen = new LinkedHashSet<>();

	public static void setSeen( Class<?> cls ){
		seen.add( cls );
	}

	public static boolean isSeen( Class<?> cls ){
		return seen.contains( cls );
	}
}
