// Stand-in for the engine's Reflection: makes objects from classes and finds classes by name.
// Failures give null rather than an exception.
package com.watabou.utils;

import java.lang.reflect.Constructor;

public class Reflection {

	//a new instance through the class's no-argument constructor, public or not
	public static <T> T newInstance( Class<T> cls ) {
		if (cls == null) {
			return null;
		}
		try {
			Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible( true );
			return constructor.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Class<?> forName( String name ) {
		if (name == null) {
			return null;
		}
		try {
			return Class.forName( name );
		} catch (Throwable e) {
			return null;
		}
	}

}
