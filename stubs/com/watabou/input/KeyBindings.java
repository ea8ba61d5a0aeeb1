// Stand-in for the engine's KeyBindings: which GameAction a key code stands for.
package com.watabou.input;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Maps key codes to actions in one static map; unbound keys give GameAction.NONE.
 */
public class KeyBindings {

	private static final LinkedHashMap<Integer, GameAction> bindings = new LinkedHashMap<>();

	public static void addKeyBinding( int keyCode, GameAction action ) {
		bindings.put( keyCode, action );
	}

	public static void setAllBindings( HashMap<Integer, GameAction> newBindings ) {
		bindings.clear();
		bindings.putAll( newBindings );
	}

	public static LinkedHashMap<Integer, GameAction> getAllBindings() {
		return new LinkedHashMap<>( bindings );
	}

	public static boolean isKeyBound( int keyCode ) {
		return bindings.containsKey( keyCode );
	}

	public static GameAction getActionForKey( KeyEvent event ) {
		GameAction action = bindings.get( event.code );
		return action == null ? GameAction.NONE : action;
	}

}
