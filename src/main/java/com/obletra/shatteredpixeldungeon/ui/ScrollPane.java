package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.input.PointerEvent;
import com.watabou.input.ScrollEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ScrollArea;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

/**
 * Shows a larger component through a window of its own size. The content stays at (0, 0) and is
 * seen through its own camera, whose scroll moves with drags and the mouse wheel. The controller
 * lets every touch go on to the content's buttons; a drag cancels their press, and a tap without a
 * drag is reported to onClick in content coordinates. The thumb at the right edge shows where the
 * view is.
 */
public class ScrollPane extends Component {

	protected static final int THUMB_COLOR		= 0xFF7B8073;
	protected static final float THUMB_ALPHA	= 0.5f;

	protected PointerController controller;
	protected Component content;
	protected ColorBlock thumb;

	public ScrollPane( Component content ) {
		super();

		this.content = content;
		addToBack( content );

		width = content.width();
		height = content.height();

		content.camera = new Camera( 0, 0, 1, 1, Math.max( 1, PixelScene.defaultZoom ) );
		Camera.add( content.camera );
	}

	@Override
	public void destroy() {
		super.destroy();
		Camera.remove( content.camera );
	}

	public void scrollTo( float x, float y ) {
		Camera c = content.camera;
		c.scroll.set( x, y );
		clampScroll();
		updateThumb();
	}

	// keeps the view inside the content; content smaller than the view stays at 0
	protected void clampScroll() {
		Camera c = content.camera;
		if (c.scroll.x + c.width > content.width()) {
			c.scroll.x = content.width() - c.width;
		}
		if (c.scroll.x < 0) {
			c.scroll.x = 0;
		}
		if (c.scroll.y + c.height > content.height()) {
			c.scroll.y = content.height() - c.height;
		}
		if (c.scroll.y < 0) {
			c.scroll.y = 0;
		}
	}

	protected void updateThumb() {
		if (thumb == null) {
			return;
		}

		Camera c = content.camera;
		thumb.visible = height < content.height();
		if (thumb.visible) {
			thumb.scale.set( 2, Math.max( 4, height * height / content.height() ) );
			thumb.x = right() - thumb.width();
			thumb.y = y + (height - thumb.height()) * c.scroll.y / Math.max( 1, content.height() - height );
		}
	}

	@Override
	protected void createChildren() {
		controller = new PointerController();
		add( controller );

		thumb = new ColorBlock( 1, 1, THUMB_COLOR );
		thumb.am = THUMB_ALPHA;
		add( thumb );
	}

	@Override
	protected void layout() {

		content.setPos( 0, 0 );
		controller.x = x;
		controller.y = y;
		controller.width = width;
		controller.height = height;

		placeCamera();
		content.camera.resize( Math.max( 1, (int)width ), Math.max( 1, (int)height ) );

		clampScroll();
		updateThumb();
	}

	// the content camera covers the pane's place on the screen
	private void placeCamera() {
		Camera host = camera();
		Camera cs = content.camera;
		if (host != null) {
			Point p = host.cameraToScreen( x, y );
			cs.x = p.x;
			cs.y = p.y;
			cs.zoom = host.zoom;
		}
	}

	@Override
	public void update() {
		// the pane may have moved with its window since the last layout
		placeCamera();
		super.update();
	}

	public Component content() {
		return content;
	}

	// a tap that was not a drag, at this point of the content
	public void onClick( float x, float y ) {
	}

	public class PointerController extends ScrollArea {

		private float dragThreshold;

		private boolean dragging = false;
		private PointF lastPos = new PointF();

		public PointerController() {
			super( 0, 0, 0, 0 );
			// the content's buttons hear the touches as well
			blockLevel = 2;
			dragThreshold = Math.max( 1, PixelScene.defaultZoom ) * 8;
		}

		@Override
		protected void onPointerDown( PointerEvent event ) {
			dragging = false;
			blockLevel = 2;
			lastPos.set( event.current );
		}

		@Override
		protected void onPointerUp( PointerEvent event ) {
			if (dragging) {
				dragging = false;
				thumb.am = THUMB_ALPHA;
			} else {
				PointF p = content.camera.screenToCamera( (int)event.current.x, (int)event.current.y );
				ScrollPane.this.onClick( p.x, p.y );
			}
		}

		@Override
		protected void onDrag( PointerEvent event ) {
			if (dragging) {
				scroll( event.current );
			} else if (PointF.distance( event.current, event.start ) > dragThreshold) {
				dragging = true;
				// from now on the drag is the pane's: the content's buttons no longer hear it
				blockLevel = BLOCK_WHEN_ACTIVE;
				lastPos.set( event.current );
				thumb.am = 1;
				Button.cancelCurrentPress();
			}
		}

		@Override
		protected void onScroll( ScrollEvent event ) {
			PointF newPos = new PointF( lastPos );
			newPos.y -= event.amount * content.camera.zoom * 10;
			scroll( newPos );
			dragging = false;
		}

		private void scroll( PointF current ) {
			Camera c = content.camera;
			c.shift( PointF.diff( lastPos, current ).invScale( c.zoom ) );
			clampScroll();
			updateThumb();
			lastPos.set( current );
		}
	}
}
