// Stand-in for the engine's Bundle: the tree that games are saved in. A Bundle maps keys to
// numbers, booleans, strings, arrays, nested Bundles and lists of Bundles. A Bundlable is kept
// as a nested Bundle holding its class name plus whatever its storeInBundle wrote, and comes
// back through its no-argument constructor and restoreFromBundle. Enums and classes are kept by
// name; class names pass through the aliases (addAlias) when read, so saves that name a class
// by an old name still load. read/write put a Bundle into a stream in a binary form of its own
// (see the end of this file) and read it back.
package com.watabou.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Bundle {

	//the key under which a stored Bundlable keeps its class name
	private static final String CLASS_NAME = "__className";

	//null for the 'null bundle' that getBundle gives for a missing key
	private final LinkedHashMap<String, Object> data;

	public Bundle() {
		this( new LinkedHashMap<>() );
	}

	private Bundle( LinkedHashMap<String, Object> data ) {
		this.data = data;
	}

	public boolean isNull() {
		return data == null;
	}

	public boolean contains( String key ) {
		return data != null && data.containsKey( key );
	}

	private Object value( String key ) {
		return data == null ? null : data.get( key );
	}

	private void set( String key, Object value ) {
		if (value == null) {
			data.remove( key );
		} else {
			data.put( key, value );
		}
	}

	// ******************
	// *** Putting in ***
	// ******************

	public void put( String key, int value ) {
		set( key, value );
	}

	public void put( String key, long value ) {
		set( key, value );
	}

	public void put( String key, float value ) {
		set( key, value );
	}

	public void put( String key, boolean value ) {
		set( key, value );
	}

	public void put( String key, String value ) {
		set( key, value );
	}

	public void put( String key, Class<?> value ) {
		set( key, value == null ? null : value.getName() );
	}

	public void put( String key, Enum<?> value ) {
		set( key, value == null ? null : value.name() );
	}

	public void put( String key, Bundle bundle ) {
		set( key, bundle == null || bundle.isNull() ? null : bundle );
	}

	public void put( String key, Bundlable object ) {
		set( key, object == null ? null : store( object ) );
	}

	public void put( String key, int[] array ) {
		set( key, array == null ? null : array.clone() );
	}

	public void put( String key, float[] array ) {
		set( key, array == null ? null : array.clone() );
	}

	public void put( String key, boolean[] array ) {
		set( key, array == null ? null : array.clone() );
	}

	public void put( String key, String[] array ) {
		set( key, array == null ? null : array.clone() );
	}

	public void put( String key, Class<?>[] array ) {
		if (array == null) {
			set( key, null );
			return;
		}
		String[] names = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			names[i] = array[i] == null ? null : array[i].getName();
		}
		set( key, names );
	}

	public void put( String key, Collection<? extends Bundlable> collection ) {
		if (collection == null) {
			set( key, null );
			return;
		}
		ArrayList<Bundle> list = new ArrayList<>();
		for (Bundlable object : collection) {
			if (object != null) {
				list.add( store( object ) );
			}
		}
		set( key, list.toArray( new Bundle[0] ) );
	}

	private static Bundle store( Bundlable object ) {
		Bundle bundle = new Bundle();
		bundle.data.put( CLASS_NAME, object.getClass().getName() );
		object.storeInBundle( bundle );
		return bundle;
	}

	// ******************
	// *** Taking out ***
	// ******************

	public int getInt( String key ) {
		Object v = value( key );
		return v instanceof Number ? ((Number)v).intValue() : 0;
	}

	public long getLong( String key ) {
		Object v = value( key );
		return v instanceof Number ? ((Number)v).longValue() : 0;
	}

	public float getFloat( String key ) {
		Object v = value( key );
		return v instanceof Number ? ((Number)v).floatValue() : 0f;
	}

	public boolean getBoolean( String key ) {
		Object v = value( key );
		return v instanceof Boolean && (Boolean)v;
	}

	//"" when missing
	public String getString( String key ) {
		Object v = value( key );
		return v instanceof String ? (String)v : "";
	}

	public Class<?> getClass( String key ) {
		Object v = value( key );
		return v instanceof String ? classForName( (String)v ) : null;
	}

	//the named constant; the first constant when the key is missing or the name unknown
	public <E extends Enum<E>> E getEnum( String key, Class<E> enumClass ) {
		Object v = value( key );
		if (v instanceof String) {
			try {
				return Enum.valueOf( enumClass, (String)v );
			} catch (IllegalArgumentException e) {
				//falls through to the first constant
			}
		}
		return enumClass.getEnumConstants()[0];
	}

	//a null bundle (isNull() is true) when missing
	public Bundle getBundle( String key ) {
		Object v = value( key );
		return v instanceof Bundle ? (Bundle)v : new Bundle( null );
	}

	//the stored object made anew, or null
	public Bundlable get( String key ) {
		Object v = value( key );
		return v instanceof Bundle ? restore( (Bundle)v ) : null;
	}

	//the stored objects made anew, empty when missing
	public Collection<Bundlable> getCollection( String key ) {
		ArrayList<Bundlable> list = new ArrayList<>();
		Object v = value( key );
		if (v instanceof Bundle[]) {
			for (Bundle bundle : (Bundle[])v) {
				Bundlable object = restore( bundle );
				if (object != null) {
					list.add( object );
				}
			}
		}
		return list;
	}

	//arrays are null when missing
	public int[] getIntArray( String key ) {
		Object v = value( key );
		return v instanceof int[] ? ((int[])v).clone() : null;
	}

	public float[] getFloatArray( String key ) {
		Object v = value( key );
		return v instanceof float[] ? ((float[])v).clone() : null;
	}

	public boolean[] getBooleanArray( String key ) {
		Object v = value( key );
		return v instanceof boolean[] ? ((boolean[])v).clone() : null;
	}

	public String[] getStringArray( String key ) {
		Object v = value( key );
		return v instanceof String[] ? ((String[])v).clone() : null;
	}

	//entries naming no known class are null
	public Class<?>[] getClassArray( String key ) {
		Object v = value( key );
		if (!(v instanceof String[])) {
			return null;
		}
		String[] names = (String[])v;
		Class<?>[] classes = new Class<?>[names.length];
		for (int i = 0; i < names.length; i++) {
			classes[i] = names[i] == null ? null : classForName( names[i] );
		}
		return classes;
	}

	private static Bundlable restore( Bundle bundle ) {
		Object name = bundle.value( CLASS_NAME );
		if (!(name instanceof String)) {
			return null;
		}
		Class<?> cl = classForName( (String)name );
		if (cl == null || !Bundlable.class.isAssignableFrom( cl )) {
			return null;
		}
		Bundlable object = (Bundlable)Reflection.newInstance( cl );
		if (object != null) {
			object.restoreFromBundle( bundle );
		}
		return object;
	}

	private static Class<?> classForName( String name ) {
		return Reflection.forName( resolveAlias( name ) );
	}

	// ***************
	// *** Aliases ***
	// ***************

	//old class name -> current class name
	private static final Map<String, String> aliases = new HashMap<>();

	private static Runnable aliasInitializer;
	private static boolean aliasesInitialized;

	//the initializer is run once, before the first alias is looked up
	public static synchronized void setAliasInitializer( Runnable initializer ) {
		aliasInitializer = initializer;
		aliasesInitialized = false;
	}

	public static synchronized void addAlias( Class<?> cl, String alias ) {
		aliases.put( alias, cl.getName() );
	}

	//the current class name for an alias; other names come back unchanged
	public static String resolveAlias( String name ) {
		Runnable initializer = null;
		synchronized (Bundle.class) {
			if (!aliasesInitialized && aliasInitializer != null) {
				aliasesInitialized = true;
				initializer = aliasInitializer;
			}
		}
		//run outside the lock: the initializer takes locks of its own and calls addAlias
		if (initializer != null) {
			initializer.run();
		}
		synchronized (Bundle.class) {
			String resolved = aliases.get( name );
			return resolved != null ? resolved : name;
		}
	}

	// **************************
	// *** Reading and writing ***
	// **************************

	// The stream form: the 4 bytes "BNDL", an int version, then the root bundle. A bundle is an
	// int entry count followed by its entries; an entry is its key, a one-byte type tag and the
	// value. Strings are an int byte length (-1 for null) and UTF-8 bytes; arrays an int length
	// and the elements. Everything is big-endian, as DataOutputStream writes it.

	private static final int MAGIC = 0x424E444C; //"BNDL"
	private static final int VERSION = 1;

	private static final byte T_BUNDLE = 0;
	private static final byte T_INT = 1;
	private static final byte T_LONG = 2;
	private static final byte T_FLOAT = 3;
	private static final byte T_BOOLEAN = 4;
	private static final byte T_STRING = 5;
	private static final byte T_INT_ARRAY = 6;
	private static final byte T_FLOAT_ARRAY = 7;
	private static final byte T_BOOLEAN_ARRAY = 8;
	private static final byte T_STRING_ARRAY = 9;
	private static final byte T_BUNDLE_ARRAY = 10;

	public static Bundle read( InputStream stream ) throws IOException {
		DataInputStream in = new DataInputStream( stream );
		if (in.readInt() != MAGIC) {
			throw new IOException( "not a bundle" );
		}
		int version = in.readInt();
		if (version != VERSION) {
			throw new IOException( "unknown bundle version " + version );
		}
		return readBundle( in );
	}

	public static void write( Bundle bundle, OutputStream stream ) throws IOException {
		DataOutputStream out = new DataOutputStream( stream );
		out.writeInt( MAGIC );
		out.writeInt( VERSION );
		writeBundle( out, bundle );
		out.flush();
	}

	private static void writeBundle( DataOutputStream out, Bundle bundle ) throws IOException {
		if (bundle.data == null) {
			out.writeInt( 0 );
			return;
		}
		out.writeInt( bundle.data.size() );
		for (Map.Entry<String, Object> entry : bundle.data.entrySet()) {
			writeString( out, entry.getKey() );
			writeValue( out, entry.getValue() );
		}
	}

	private static void writeValue( DataOutputStream out, Object v ) throws IOException {
		if (v instanceof Bundle) {
			out.writeByte( T_BUNDLE );
			writeBundle( out, (Bundle)v );
		} else if (v instanceof Integer) {
			out.writeByte( T_INT );
			out.writeInt( (Integer)v );
		} else if (v instanceof Long) {
			out.writeByte( T_LONG );
			out.writeLong( (Long)v );
		} else if (v instanceof Float) {
			out.writeByte( T_FLOAT );
			out.writeFloat( (Float)v );
		} else if (v instanceof Boolean) {
			out.writeByte( T_BOOLEAN );
			out.writeBoolean( (Boolean)v );
		} else if (v instanceof String) {
			out.writeByte( T_STRING );
			writeString( out, (String)v );
		} else if (v instanceof int[]) {
			out.writeByte( T_INT_ARRAY );
			int[] a = (int[])v;
			out.writeInt( a.length );
			for (int x : a) out.writeInt( x );
		} else if (v instanceof float[]) {
			out.writeByte( T_FLOAT_ARRAY );
			float[] a = (float[])v;
			out.writeInt( a.length );
			for (float x : a) out.writeFloat( x );
		} else if (v instanceof boolean[]) {
			out.writeByte( T_BOOLEAN_ARRAY );
			boolean[] a = (boolean[])v;
			out.writeInt( a.length );
			for (boolean x : a) out.writeBoolean( x );
		} else if (v instanceof String[]) {
			out.writeByte( T_STRING_ARRAY );
			String[] a = (String[])v;
			out.writeInt( a.length );
			for (String x : a) writeString( out, x );
		} else if (v instanceof Bundle[]) {
			out.writeByte( T_BUNDLE_ARRAY );
			Bundle[] a = (Bundle[])v;
			out.writeInt( a.length );
			for (Bundle x : a) writeBundle( out, x );
		} else {
			throw new IOException( "can't write " + v.getClass() );
		}
	}

	private static Bundle readBundle( DataInputStream in ) throws IOException {
		Bundle bundle = new Bundle();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = readString( in );
			bundle.data.put( key, readValue( in ) );
		}
		return bundle;
	}

	private static Object readValue( DataInputStream in ) throws IOException {
		byte tag = in.readByte();
		int length;
		switch (tag) {
			case T_BUNDLE:
				return readBundle( in );
			case T_INT:
				return in.readInt();
			case T_LONG:
				return in.readLong();
			case T_FLOAT:
				return in.readFloat();
			case T_BOOLEAN:
				return in.readBoolean();
			case T_STRING:
				return readString( in );
			case T_INT_ARRAY:
				int[] ia = new int[in.readInt()];
				for (int i = 0; i < ia.length; i++) ia[i] = in.readInt();
				return ia;
			case T_FLOAT_ARRAY:
				float[] fa = new float[in.readInt()];
				for (int i = 0; i < fa.length; i++) fa[i] = in.readFloat();
				return fa;
			case T_BOOLEAN_ARRAY:
				boolean[] ba = new boolean[in.readInt()];
				for (int i = 0; i < ba.length; i++) ba[i] = in.readBoolean();
				return ba;
			case T_STRING_ARRAY:
				String[] sa = new String[in.readInt()];
				for (int i = 0; i < sa.length; i++) sa[i] = readString( in );
				return sa;
			case T_BUNDLE_ARRAY:
				length = in.readInt();
				Bundle[] bundles = new Bundle[length];
				for (int i = 0; i < length; i++) bundles[i] = readBundle( in );
				return bundles;
			default:
				throw new IOException( "unknown bundle entry type " + tag );
		}
	}

	private static void writeString( DataOutputStream out, String s ) throws IOException {
		if (s == null) {
			out.writeInt( -1 );
			return;
		}
		byte[] bytes = s.getBytes( StandardCharsets.UTF_8 );
		out.writeInt( bytes.length );
		out.write( bytes );
	}

	private static String readString( DataInputStream in ) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully( bytes );
		return new String( bytes, StandardCharsets.UTF_8 );
	}

}
