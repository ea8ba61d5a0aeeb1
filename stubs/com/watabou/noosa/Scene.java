// Stand-in for the engine's Scene: the root group that Game shows and updates.
// Made by Game (through its no-argument constructor) and then create()d; destroyed when the game
// switches to another scene. While it exists it hears keys: the back action calls onBackPressed().
package com.watabou.noosa;

import com.watabou.input.GameAction;
import com.watabou.input.KeyBindings;
import com.watabou.input.KeyEvent;
import com.watabou.utils.Signal;

public class Scene extends Group {

	private Signal.Listener<KeyEvent> keyListener;

	public void create() {
		KeyEvent.addKeyListener( keyListener = new Signal.Listener<KeyEvent>() {
			@Override
			public boolean onSignal( KeyEvent event ) {
				if (!event.pressed && KeyBindings.getActionForKey( event ) == GameAction.BACK) {
					onBackPressed();
					return true;
				}
				return false;
			}
		} );
	}

	@Override
	public void destroy() {
		if (keyListener != null) {
			KeyEvent.removeKeyListener( keyListener );
		}
		super.destroy();
	}

	@Override
	public Camera camera() {
		return Camera.main;
	}

	protected void onBackPressed() {
	}
}
