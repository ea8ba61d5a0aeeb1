// Stand-in for the engine's ScrollEvent: a mouse wheel turn at a screen position; amount is in
// wheel steps, positive when scrolling down. Queued with addScrollEvent and handed to the
// listeners by processScrollEvents, once a frame.
package com.watabou.input;

import com.watabou.utils.PointF;
import com.watabou.utils.Signal;

import java.util.ArrayList;

public class ScrollEvent {

	public PointF pos;
	public float amount;

	public ScrollEvent( PointF pos, float amount ) {
		this.pos = pos;
		this.amount = amount;
	}

	// **********************
	// *** Static members ***
	// **********************

	private static final Signal<ScrollEvent> scrollSignal = new Signal<>( true );

	public static void addScrollListener( Signal.Listener<ScrollEvent> listener ) {
		scrollSignal.add( listener );
	}

	public static void removeScrollListener( Signal.Listener<ScrollEvent> listener ) {
		scrollSignal.remove( listener );
	}

	public static void clearListeners() {
		scrollSignal.removeAll();
	}

	private static final ArrayList<ScrollEvent> scrollEvents = new ArrayList<>();

	public static void addScrollEvent( ScrollEvent event ) {
		synchronized (scrollEvents) {
			scrollEvents.add( event );
		}
	}

	public static void processScrollEvents() {
		ArrayList<ScrollEvent> events;
		synchronized (scrollEvents) {
			events = new ArrayList<>( scrollEvents );
			scrollEvents.clear();
		}
		for (ScrollEvent e : events) {
			scrollSignal.dispatch( e );
		}
	}

}
