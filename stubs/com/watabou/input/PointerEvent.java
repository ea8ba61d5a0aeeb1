// Stand-in for the engine's PointerEvent: a press, move, release or hover of a pointer, in
// screen pixels. The host queues raw events with addPointerEvent; once a frame the game calls
// processPointerEvents, which hands each event to the listeners of pointerSignal.
// One PointerEvent object stands for a whole press: while a pointer is down, later DOWN events
// with the same id only move it (current changes, start stays) and the same object is
// dispatched again, so a listener knows a drag by identity with the event it saw go down.
// The release sets type UP and dispatches that object a last time.
package com.watabou.input;

import com.watabou.utils.PointF;
import com.watabou.utils.Signal;

import java.util.ArrayList;
import java.util.HashMap;

public class PointerEvent {

	public enum Type {
		DOWN,
		UP,
		CANCEL,
		HOVER
	}

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int MIDDLE = 2;

	public PointF start;
	public PointF current;
	public int id;
	public Type type;
	public int button;
	// set by whoever consumed the event (e.g. a pointer area that blocks those beneath it)
	public boolean handled;

	public PointerEvent( int x, int y, int id, Type type ) {
		this( x, y, id, type, LEFT );
	}

	public PointerEvent( int x, int y, int id, Type type, int button ) {
		start = current = new PointF( x, y );
		this.id = id;
		this.type = type;
		this.button = button;
	}

	public PointerEvent up() {
		if (type == Type.DOWN) type = Type.UP;
		return this;
	}

	public boolean down() {
		return type == Type.DOWN;
	}

	// **********************
	// *** Static members ***
	// **********************

	private static final Signal<PointerEvent> pointerSignal = new Signal<>( true );

	public static void addPointerListener( Signal.Listener<PointerEvent> listener ) {
		pointerSignal.add( listener );
	}

	public static void removePointerListener( Signal.Listener<PointerEvent> listener ) {
		pointerSignal.remove( listener );
	}

	public static void clearListeners() {
		pointerSignal.removeAll();
	}

	private static final ArrayList<PointerEvent> pointerEvents = new ArrayList<>();
	private static final HashMap<Integer, PointerEvent> activePointers = new HashMap<>();

	private static PointF lastHoverPos;

	public static PointF currentHoverPos() {
		return lastHoverPos == null ? null : new PointF( lastHoverPos );
	}

	public static void addPointerEvent( PointerEvent event ) {
		synchronized (pointerEvents) {
			pointerEvents.add( event );
		}
	}

	public static void processPointerEvents() {
		ArrayList<PointerEvent> events;
		synchronized (pointerEvents) {
			events = new ArrayList<>( pointerEvents );
			pointerEvents.clear();
		}

		for (PointerEvent p : events) {
			if (p.type == Type.HOVER) {
				lastHoverPos = new PointF( p.current );
				pointerSignal.dispatch( p );
				continue;
			}

			PointerEvent active = activePointers.get( p.id );
			lastHoverPos = new PointF( p.current );

			if (active != null) {
				active.current = p.current;
				if (p.type == Type.DOWN) {
					//a move of a pointer that is already down
					pointerSignal.dispatch( active );
				} else {
					activePointers.remove( p.id );
					active.type = p.type;
					pointerSignal.dispatch( active );
				}
			} else if (p.type == Type.DOWN) {
				activePointers.put( p.id, p );
				pointerSignal.dispatch( p );
			}
		}
	}

	public static void clearPointerEvents() {
		synchronized (pointerEvents) {
			pointerEvents.clear();
		}
		activePointers.clear();
	}

}
