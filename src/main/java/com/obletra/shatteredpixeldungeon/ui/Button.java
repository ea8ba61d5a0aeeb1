package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.input.GameAction;
import com.watabou.input.KeyBindings;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Game;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Signal;

/**
 * A component that can be pressed. Its hot area covers its rectangle and reports to onPointerDown,
 * onPointerUp and onClick; a press held for longClick seconds goes to onLongClick instead, and when
 * that takes it there is no click. A button with a key action is pressed by that key as well.
 */
public class Button extends Component {

	// seconds a press is held before it counts as a long click
	public static float longClick = 0.5f;

	// the button whose press is in progress, if any
	private static Button pressedButton;

	protected PointerArea hotArea;

	protected boolean pressed;
	protected float pressTime;
	protected boolean clickReady;

	private Signal.Listener<KeyEvent> keyListener;

	@Override
	protected void createChildren() {
		hotArea = new PointerArea( 0, 0, 0, 0 ) {
			@Override
			protected void onPointerDown( PointerEvent event ) {
				press();
			}

			@Override
			protected void onPointerUp( PointerEvent event ) {
				release();
			}

			@Override
			protected void onClick( PointerEvent event ) {
				if (clickReady) {
					clickReady = false;
					Button.this.onClick();
				}
			}
		};
		add( hotArea );

		KeyEvent.addKeyListener( keyListener = new Signal.Listener<KeyEvent>() {
			@Override
			public boolean onSignal( KeyEvent event ) {
				GameAction action = keyAction();
				if (action == null || !active || !isActive() || !isVisible()
						|| KeyBindings.getActionForKey( event ) != action) {
					return false;
				}
				if (event.pressed) {
					press();
				} else if (pressed || pressedButton == Button.this) {
					release();
					if (clickReady) {
						clickReady = false;
						onClick();
					}
				}
				return true;
			}
		} );
	}

	private void press() {
		pressed = true;
		pressTime = 0;
		clickReady = true;
		pressedButton = this;
		onPointerDown();
	}

	private void release() {
		pressed = false;
		if (pressedButton == this) {
			pressedButton = null;
		}
		onPointerUp();
	}

	// ends the press in progress without a click, e.g. when a drag takes over
	public static void cancelCurrentPress() {
		Button b = pressedButton;
		if (b != null) {
			b.hotArea.reset();
			b.clickReady = false;
			b.release();
		}
	}

	@Override
	public void update() {
		super.update();

		hotArea.active = visible;

		if (pressed) {
			pressTime += Game.elapsed;
			if (pressTime >= longClick) {
				pressed = false;
				if (onLongClick()) {
					hotArea.reset();
					clickReady = false;
					if (pressedButton == this) {
						pressedButton = null;
					}
					onPointerUp();
				}
			}
		}
	}

	protected void onPointerDown() {
	}

	protected void onPointerUp() {
	}

	protected void onClick() {
	}

	// true when the long press was used, so that no click follows
	protected boolean onLongClick() {
		return false;
	}

	// the key action that presses this button, or null
	protected GameAction keyAction() {
		return null;
	}

	// the tooltip text shown while the pointer hovers, or null
	protected String hoverText() {
		return null;
	}

	public void givePointerPriority() {
		hotArea.givePointerPriority();
	}

	@Override
	protected void layout() {
		hotArea.x = x;
		hotArea.y = y;
		hotArea.width = width;
		hotArea.height = height;
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		if (pressedButton == this) {
			pressedButton = null;
		}
		KeyEvent.removeKeyListener( keyListener );
	}
}
