// Stand-in for the engine's com.watabou.glscripts.Script: a shader program. One instance is kept
// per class and the one in use is remembered; no shader is compiled.
package com.watabou.glscripts;

import com.watabou.glwrap.Attribute;
import com.watabou.glwrap.Uniform;

import java.util.HashMap;

public class Script {

	private static final HashMap<Class<? extends Script>, Script> all = new HashMap<>();
	private static Script curScript = null;
	private static Class<? extends Script> curScriptClass = null;

	private static int nextHandle = 1;

	private final int handle;
	private int nextLocation = 0;

	public Script() {
		synchronized (Script.class) {
			handle = nextHandle++;
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized static <T extends Script> T use( Class<? extends T> c ) {

		if (c != curScriptClass) {

			Script script = all.get( c );
			if (script == null) {
				try {
					script = c.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException( e );
				}
				all.put( c, script );
			}

			curScript = script;
			curScriptClass = c;
			curScript.use();
		}

		return (T)curScript;
	}

	public synchronized static void unuse() {
		curScript = null;
		curScriptClass = null;
	}

	public int handle() {
		return handle;
	}

	/**
	 * Empty here, whereas the engine's Script binds its program through glUseProgram.
	 */
	public void use() {
	}

	/**
	 * The name is ignored and each call takes the next location, whereas the engine asks GL for
	 * the location by name.
	 */
	public Uniform uniform( String name ) {
		return new Uniform( nextLocation++ );
	}

	public Attribute attribute( String name ) {
		return new Attribute( nextLocation++ );
	}
}
