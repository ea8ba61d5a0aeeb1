package com.obletra.shatteredpixeldungeon.utils;

/**
 * The game log. Each message goes to the console, marked by its kind: information, positive,
 * negative, warning or highlight.
 */
public class GLog {

	public static final String TAG = "GAME";

	public static final String POSITIVE		= "++ ";
	public static final String NEGATIVE		= "-- ";
	public static final String WARNING		= "** ";
	public static final String HIGHLIGHT	= "@@ ";

	public static void i( String text, Object... args ) {

		if (args.length > 0) {
			text = String.format( text, args );
		}

		System.out.println( TAG + ": " + text );
	}

	public static void p( String text, Object... args ) {
		i( POSITIVE + text, args );
	}

	public static void n( String text, Object... args ) {
		i( NEGATIVE + text, args );
	}

	public static void w( String text, Object... args ) {
		i( WARNING + text, args );
	}

	public static void h( String text, Object... args ) {
		i( HIGHLIGHT + text, args );
	}
}
