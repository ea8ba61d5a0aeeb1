// Stand-in for the engine's ScrollArea: a PointerArea that also hears the mouse
// wheel over it (onScroll), through ScrollEvent's signal, until destroy().
package com.watabou.noosa;

import com.watabou.input.ScrollEvent;
import com.watabou.utils.Signal;

public class ScrollArea extends PointerArea {

	private final Signal.Listener<ScrollEvent> scrollListener = new Signal.Listener<ScrollEvent>() {
		@Override
		public boolean onSignal( ScrollEvent event ) {
			if (exists && isActive()
					&& target.overlapsScreenPoint( (int)event.pos.x, (int)event.pos.y )) {
				onScroll( event );
				return blockLevel == BLOCK_WHEN_ACTIVE;
			}
			return false;
		}
	};

	public ScrollArea( float x, float y, float width, float height ) {
		super( x, y, width, height );

		ScrollEvent.addScrollListener( scrollListener );
	}

	protected void onScroll( ScrollEvent event ) {
	}

	@Override
	public void destroy() {
		ScrollEvent.removeScrollListener( scrollListener );
		super.destroy();
	}
}
