// Stand-in for the engine's Tweener: a Gizmo that changes something over
// interval seconds of Game.elapsed. Each update hands the progress (0..1) to updateValues(); at the
// end it calls onComplete(), which tells the listener, and takes itself out of its group.
package com.watabou.noosa.tweeners;

import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;

public abstract class Tweener extends Gizmo {

	public Gizmo target;

	public float interval;
	public float elapsed;

	public Listener listener;

	public Tweener( Gizmo target, float interval ) {
		super();

		this.target = target;
		this.interval = interval;

		elapsed = 0;
	}

	@Override
	public void update() {
		if (elapsed < 0) {
			killAndErase();
			return;
		}

		elapsed += Game.elapsed;

		if (elapsed >= interval) {
			updateValues( 1 );
			onComplete();
			killAndErase();
		} else {
			updateValues( elapsed / interval );
		}
	}

	// true: it completes at its next update; false: it ends there without completing
	public void stop( boolean complete ) {
		elapsed = complete ? interval : -1;
	}

	protected void onComplete() {
		if (listener != null) {
			listener.onComplete( this );
		}
	}

	protected abstract void updateValues( float progress );

	public interface Listener {
		void onComplete( Tweener tweener );
	}
}
