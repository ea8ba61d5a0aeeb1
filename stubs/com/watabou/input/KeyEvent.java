// Stand-in for the engine's KeyEvent: a key going down (pressed) or up, by libGDX key code.
// The host queues events with addKeyEvent; once a frame the game calls processKeyEvents, which
// hands each one to the listeners of the key signal (windows and scenes add themselves).
package com.watabou.input;

import com.watabou.utils.Signal;

import java.util.ArrayList;

public class KeyEvent {

	public int code;
	public boolean pressed;

	public KeyEvent( int code, boolean pressed ) {
		this.code = code;
		this.pressed = pressed;
	}

	// **********************
	// *** Static members ***
	// **********************

	private static final Signal<KeyEvent> keySignal = new Signal<>( true );

	public static void addKeyListener( Signal.Listener<KeyEvent> listener ) {
		keySignal.add( listener );
	}

	public static void removeKeyListener( Signal.Listener<KeyEvent> listener ) {
		keySignal.remove( listener );
	}

	public static void clearListeners() {
		keySignal.removeAll();
	}

	private static final ArrayList<KeyEvent> keyEvents = new ArrayList<>();

	public static void addKeyEvent( KeyEvent event ) {
		synchronized (keyEvents) {
			keyEvents.add( event );
		}
	}

	public static void processKeyEvents() {
		ArrayList<KeyEvent> events;
		synchronized (keyEvents) {
			events = new ArrayList<>( keyEvents );
			keyEvents.clear();
		}
		for (KeyEvent k : events) {
			keySignal.dispatch( k );
		}
	}

}
