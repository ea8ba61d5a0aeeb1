// Stand-in for the engine's PointerArea: a rectangle that hears pointer events.
// It listens to PointerEvent's signal from its making until destroy(); events are in screen pixels
// and are tested against the target visual through that visual's camera. A press inside starts an
// event that the area follows: moves of it come as onDrag, its release as onPointerUp and, when
// released inside, onClick. With blockLevel 1 (the default) an active area that takes an event keeps
// it from the areas below; with another level the event goes on to them as well.
// givePointerPriority() makes the area hear events before the others.
package com.watabou.noosa;

import com.watabou.input.PointerEvent;
import com.watabou.utils.Signal;

public class PointerArea extends Visual implements Signal.Listener<PointerEvent> {

	public static final int BLOCK_WHEN_ACTIVE = 1;

	public Visual target;

	protected PointerEvent curEvent = null;

	public int blockLevel = BLOCK_WHEN_ACTIVE;

	public PointerArea( float x, float y, float width, float height ) {
		super( x, y, width, height );
		this.target = this;

		PointerEvent.addPointerListener( this );
	}

	@Override
	public boolean onSignal( PointerEvent event ) {

		if (!exists || !isActive()) {
			return false;
		}

		boolean hit = target.overlapsScreenPoint( (int)event.current.x, (int)event.current.y );
		boolean taken = false;

		if (event.type == PointerEvent.Type.DOWN) {

			if (event == curEvent) {
				onDrag( event );
				taken = true;
			} else if (hit) {
				if (curEvent == null) {
					curEvent = event;
				}
				onPointerDown( event );
				taken = true;
			}

		} else if (event.type == PointerEvent.Type.UP) {

			if (event == curEvent) {
				curEvent = null;
				onPointerUp( event );
				if (hit) {
					onClick( event );
				}
				taken = true;
			}

		} else if (event.type == PointerEvent.Type.CANCEL) {

			if (event == curEvent) {
				curEvent = null;
				onPointerUp( event );
				taken = true;
			}

		}

		if (taken && blockLevel == BLOCK_WHEN_ACTIVE) {
			event.handled = true;
			return true;
		}
		return false;
	}

	protected void onPointerDown( PointerEvent event ) {
	}

	protected void onPointerUp( PointerEvent event ) {
	}

	protected void onClick( PointerEvent event ) {
	}

	protected void onDrag( PointerEvent event ) {
	}

	// forgets the event it follows
	public void reset() {
		curEvent = null;
	}

	// hears events before the areas that have it now
	public void givePointerPriority() {
		PointerEvent.removePointerListener( this );
		PointerEvent.addPointerListener( this );
	}

	@Override
	public void destroy() {
		PointerEvent.removePointerListener( this );
		super.destroy();
	}
}
