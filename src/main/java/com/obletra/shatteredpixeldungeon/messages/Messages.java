package com.obletra.shatteredpixeldungeon.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Properties;

/**
 * The game's texts. They are read from the bundles in the resources (messages/messages.properties
 * and its per-language variants). A text is looked up by the class that asks for it and a key:
 * "items.food.ration.name" is the "name" of items.food.Ration. A class without the key falls back
 * to its superclasses; a key that has no entry at all shows the key itself.
 */
public class Messages {

	private static final String ROOT_PACKAGE = "com.obletra.shatteredpixeldungeon.";

	private static final String BUNDLE = "messages/messages";

	private static HashMap<String, String> strings;

	private static Languages lang = Languages.ENGLISH;

	public static Languages lang(){
		return lang;
	}

	// Switches to the given language and reloads the texts.
	public static void setup( Languages language ){
		lang = language;
		strings = null;
	}

	private static synchronized HashMap<String, String> strings(){
		if (strings == null){
			HashMap<String, String> loaded = new HashMap<>();
			load( BUNDLE + ".properties", loaded );
			if (lang != Languages.ENGLISH){
				load( BUNDLE + "_" + lang.code() + ".properties", loaded );
			}
			strings = loaded;
		}
		return strings;
	}

	private static void load( String resource, HashMap<String, String> into ){
		InputStream in = Messages.class.getClassLoader().getResourceAsStream( resource );
		if (in == null) return;
		try (InputStreamReader reader = new InputStreamReader( in, StandardCharsets.UTF_8 )){
			Properties props = new Properties();
			props.load( reader );
			for (String key : props.stringPropertyNames()){
				into.put( key, props.getProperty( key ) );
			}
		} catch (IOException e) {
			// an unreadable bundle leaves its texts out; their keys show instead
		}
	}

	/**
	 * Text with a key of its own, not tied to a class.
	 */
	public static String get( String key, Object... args ){
		return get( null, key, args );
	}

	public static String get( Object o, String k, Object... args ){
		return get( o == null ? null : o.getClass(), k, args );
	}

	public static String get( Class c, String k, Object... args ){
		String key;
		if (c != null){
			key = keyOf( c ) + "." + k;
		} else {
			key = k;
		}

		String value = lookup( c, k );
		if (value == null){
			// no entry anywhere: the key itself stands for the text
			return key;
		}

		if (args.length > 0) {
			return format( value, args );
		} else {
			return value;
		}
	}

	// Finds the entry for class c (or one of its superclasses) and key k.
	private static String lookup( Class c, String k ){
		HashMap<String, String> strings = strings();
		if (c == null){
			return strings.get( k.toLowerCase(Locale.ENGLISH) );
		}
		for (Class cl = c; cl != null && cl != Object.class; cl = cl.getSuperclass()){
			String value = strings.get( (keyOf( cl ) + "." + k).toLowerCase(Locale.ENGLISH) );
			if (value != null) return value;
			// enclosing classes share their texts with the nested ones
			if (cl.getEnclosingClass() != null){
				value = strings.get( (keyOf( cl.getEnclosingClass() ) + "." + k).toLowerCase(Locale.ENGLISH) );
				if (value != null) return value;
			}
		}
		return null;
	}

	// The key prefix of a class: its name below the game's root package, lower case, with
	// nested classes joined by dots.
	private static String keyOf( Class c ){
		String name = c.getName();
		if (name.startsWith( ROOT_PACKAGE )){
			name = name.substring( ROOT_PACKAGE.length() );
		}
		return name.replace( '$', '.' ).toLowerCase( Locale.ENGLISH );
	}

	public static String format( String format, Object... args ) {
		try {
			return String.format( Locale.ENGLISH, format, args );
		} catch (IllegalFormatException e) {
			return format;
		}
	}

	// Formats a number with a DecimalFormat pattern such as "#.##".
	public static String decimalFormat( String format, double number ){
		return new DecimalFormat( format ).format( number );
	}

	public static String capitalize( String str ){
		if (str == null || str.length() == 0) {
			return str;
		} else {
			return str.substring( 0, 1 ).toUpperCase( Locale.ENGLISH ) + str.substring( 1 );
		}
	}

	// Capitalizes the first letter of every word.
	public static String titleCase( String str ){
		if (str == null) return null;
		StringBuilder result = new StringBuilder();
		boolean start = true;
		for (char c : str.toCharArray()){
			if (Character.isWhitespace( c )){
				start = true;
				result.append( c );
			} else if (start){
				result.append( Character.toUpperCase( c ) );
				start = false;
			} else {
				result.append( c );
			}
		}
		return result.toString();
	}
}
