package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.input.GameAction;
import com.watabou.input.KeyBindings;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Group;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.PointerArea;
import com.watabou.utils.PointF;
import com.watabou.utils.Signal;

/**
 * A modal window over the scene. Its members are placed in window coordinates: (0, 0) is the top
 * left corner of the content area, which is width x height. The window has its own camera, centred
 * on the UI camera and moved by offset(); the chrome frame and a shadow surround the content. A
 * blocker over the whole UI camera takes every touch that the window's own members don't, so
 * nothing behind the window hears it; a tap outside the frame acts as back. While the window is
 * shown it hears the keys first: back closes it.
 */
public class Window extends Group implements Signal.Listener<KeyEvent> {

	protected int width;
	protected int height;

	protected int xOffset;
	protected int yOffset;

	// the window's own camera; members are placed through it
	private Camera windowCamera;

	protected PointerArea blocker;
	protected ColorBlock shadow;
	protected NinePatch chrome;

	// the colour of titles; the UI theme sets it
	public static int TITLE_COLOR = 0xFFFF44;

	public Window() {
		this( 0, 0, Chrome.get( Chrome.Type.WINDOW ) );
	}

	public Window( int width, int height ) {
		this( width, height, Chrome.get( Chrome.Type.WINDOW ) );
	}

	public Window( int width, int height, NinePatch chrome ) {
		super();

		Camera ui = uiCamera();

		blocker = new PointerArea( 0, 0, ui.width, ui.height ) {
			@Override
			protected void onClick( PointerEvent event ) {
				// a tap outside the frame closes the window
				if (Window.this.parent != null && !insideFrame( event )) {
					onBackPressed();
				}
			}
		};
		blocker.camera = ui;
		add( blocker );

		this.chrome = chrome;

		this.width = width;
		this.height = height;

		shadow = new ColorBlock( 1, 1, 0xFF000000 );
		shadow.am = UITheme.current().windowShadowAlpha;
		add( shadow );

		if (chrome != null) {
			add( chrome );
		}

		camera = windowCamera = new Camera( 0, 0, 1, 1, ui.zoom );
		Camera.add( windowCamera );

		layoutFrame();

		KeyEvent.addKeyListener( this );
	}

	// the camera of the interface; the main camera while no pixel scene has made one
	private static Camera uiCamera() {
		return PixelScene.uiCamera != null ? PixelScene.uiCamera : Camera.main;
	}

	private int marginLeft() {
		return chrome != null ? chrome.marginLeft() : 0;
	}

	private int marginTop() {
		return chrome != null ? chrome.marginTop() : 0;
	}

	private int marginHor() {
		return chrome != null ? chrome.marginHor() : 0;
	}

	private int marginVer() {
		return chrome != null ? chrome.marginVer() : 0;
	}

	// places the frame, the shadow and the camera for the present size and offset
	private void layoutFrame() {
		int frameW = width + marginHor();
		int frameH = height + marginVer();

		if (chrome != null) {
			chrome.x = -marginLeft();
			chrome.y = -marginTop();
			chrome.size( frameW, frameH );
		}

		shadow.x = -marginLeft() + 1;
		shadow.y = -marginTop() + 1;
		shadow.size( frameW, frameH );

		Camera ui = uiCamera();
		Camera c = windowCamera;
		c.zoom = ui.zoom;
		c.resize( frameW, frameH );
		c.x = (int)(ui.x + (ui.screenWidth() - c.screenWidth()) / 2 + xOffset * c.zoom);
		c.y = (int)(ui.y + (ui.screenHeight() - c.screenHeight()) / 2 + yOffset * c.zoom);
		c.scroll.set( -marginLeft(), -marginTop() );
	}

	protected boolean insideFrame( PointerEvent event ) {
		PointF p = camera().screenToCamera( (int)event.current.x, (int)event.current.y );
		return p.x >= -marginLeft() && p.y >= -marginTop()
				&& p.x < width + marginHor() - marginLeft()
				&& p.y < height + marginVer() - marginTop();
	}

	public void resize( int w, int h ) {
		this.width = w;
		this.height = h;

		layoutFrame();
	}

	// moves the window from the centre of the screen, in UI units
	public void offset( int xOffset, int yOffset ) {
		this.xOffset = xOffset;
		this.yOffset = yOffset;

		layoutFrame();
	}

	// keeps the frame at least margin units inside the UI camera, reducing the offset if needed
	public void boundOffsetWithMargin( int margin ) {
		Camera ui = uiCamera();
		float frameW = width + marginHor();
		float frameH = height + marginVer();

		int maxX = (int)Math.max( 0, (ui.width - frameW) / 2 - margin );
		int maxY = (int)Math.max( 0, (ui.height - frameH) / 2 - margin );

		int x = Math.max( -maxX, Math.min( maxX, xOffset ) );
		int y = Math.max( -maxY, Math.min( maxY, yOffset ) );

		if (x != xOffset || y != yOffset) {
			offset( x, y );
		}
	}

	public void hide() {
		if (parent != null) {
			parent.erase( this );
		}
		destroy();
	}

	@Override
	public void destroy() {
		super.destroy();

		Camera.remove( windowCamera );
		KeyEvent.removeKeyListener( this );
	}

	@Override
	public boolean onSignal( KeyEvent event ) {
		// like the scene, back acts when the key is released
		if (!event.pressed && KeyBindings.getActionForKey( event ) == GameAction.BACK) {
			onBackPressed();
		}

		// the window keeps every key from what lies behind it
		return true;
	}

	public void onBackPressed() {
		hide();
	}
}
