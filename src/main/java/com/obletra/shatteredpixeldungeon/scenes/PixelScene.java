package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Scene;
import com.watabou.noosa.Visual;
import com.watabou.noosa.ui.Component;

/**
 * A scene drawn in whole pixels: the world and the interface are scaled by a whole zoom factor
 * chosen from the screen size, and positions are aligned to that pixel grid.
 */
public class PixelScene extends Scene {

	// The interface needs at least this many pixels (portrait / landscape).
	public static final float MIN_WIDTH_P = 135;
	public static final float MIN_HEIGHT_P = 225;
	public static final float MIN_WIDTH_L = 240;
	public static final float MIN_HEIGHT_L = 160;

	// Screen pixels per interface pixel.
	public static int defaultZoom = 0;

	public static Camera uiCamera;

	public static BitmapText.Font pixelFont;

	@Override
	public void create() {

		super.create();

		float minWidth, minHeight;
		if (landscape()) {
			minWidth = MIN_WIDTH_L;
			minHeight = MIN_HEIGHT_L;
		} else {
			minWidth = MIN_WIDTH_P;
			minHeight = MIN_HEIGHT_P;
		}

		defaultZoom = (int)Math.floor(Math.min(Game.width / minWidth, Game.height / minHeight));
		if (defaultZoom < 1) defaultZoom = 1;

		Camera.reset( new Camera( 0, 0,
				(int)Math.ceil( Game.width / (float)defaultZoom ),
				(int)Math.ceil( Game.height / (float)defaultZoom ),
				defaultZoom ) );

		uiCamera = new Camera( 0, 0,
				(int)Math.ceil( Game.width / (float)defaultZoom ),
				(int)Math.ceil( Game.height / (float)defaultZoom ),
				defaultZoom );
		Camera.add( uiCamera );

		if (pixelFont == null) {
			pixelFont = new BitmapText.Font( TextureCache.create( "pixel_font", 96, 48 ), 6, 8 );
		}
	}

	// Whether the screen is wider than tall.
	public static boolean landscape(){
		return Game.width > Game.height;
	}

	public static RenderedTextBlock renderTextBlock( int size ){
		return renderTextBlock( "", size );
	}

	public static RenderedTextBlock renderTextBlock( String text, int size ){
		RenderedTextBlock result = new RenderedTextBlock( text, size*defaultZoom );
		result.zoom( 1/(float)defaultZoom );
		return result;
	}

	/**
	 * Rounds a coordinate to the camera's pixel grid.
	 */
	public static float align( Camera camera, float pos ) {
		return ((int)(pos * camera.zoom)) / camera.zoom;
	}

	// Rounds a coordinate to the main camera's pixel grid.
	public static float align( float pos ) {
		return ((int)(pos * defaultZoom)) / (float)defaultZoom;
	}

	public static void align( Visual v ) {
		Camera c = v.camera();
		if (c == null) c = Camera.main;
		v.x = align( c, v.x );
		v.y = align( c, v.y );
	}

	public static void align( Component c ){
		Camera cam = c.camera();
		if (cam == null) cam = Camera.main;
		c.setPos( align( cam, c.left() ), align( cam, c.top() ) );
	}

	// Shakes the main camera.
	public static void shake( float magnitude, float duration){
		Camera.main.shake( magnitude, duration );
	}
}
