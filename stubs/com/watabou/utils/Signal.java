// Stand-in for the engine's Signal: a list of listeners that a value is dispatched to.
// Listeners added last hear first (stack order), so what opened last (a window over a scene)
// gets the first chance; a listener returning true, or a call to cancel(), ends the dispatch.
package com.watabou.utils;

import java.util.ArrayList;
import java.util.LinkedList;

public class Signal<T> {

	private final LinkedList<Listener<T>> listeners = new LinkedList<>();

	private final boolean stackOrder;

	private boolean canceled;

	public Signal() {
		this( true );
	}

	public Signal( boolean stackOrder ) {
		this.stackOrder = stackOrder;
	}

	public synchronized void add( Listener<T> listener ) {
		if (!listeners.contains( listener )) {
			if (stackOrder) {
				listeners.addFirst( listener );
			} else {
				listeners.addLast( listener );
			}
		}
	}

	public synchronized void remove( Listener<T> listener ) {
		listeners.remove( listener );
	}

	public synchronized void removeAll() {
		listeners.clear();
	}

	public synchronized void dispatch( T t ) {
		ArrayList<Listener<T>> list = new ArrayList<>( listeners );

		canceled = false;
		for (Listener<T> listener : list) {
			if (listeners.contains( listener )) {
				if (listener.onSignal( t )) {
					canceled = true;
				}
				if (canceled) {
					return;
				}
			}
		}
	}

	public void cancel() {
		canceled = true;
	}

	public interface Listener<T> {
		// true when the value was consumed and no further listener should see it
		boolean onSignal( T t );
	}
}
