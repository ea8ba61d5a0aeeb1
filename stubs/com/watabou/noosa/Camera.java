// Stand-in for the engine's Camera: a view of the scene. x, y are its place on the
// screen in pixels; width, height its size in scene units; zoom screen pixels per unit; scroll the
// scene point at its top left corner. Cameras in the list are updated every frame: panning moves
// scroll toward a point or a followed visual (centerOffset shifts the centred point); a shake only
// runs its timer. Camera.main is never null.
package com.watabou.noosa;

import com.watabou.utils.Point;
import com.watabou.utils.PointF;

import java.util.ArrayList;

public class Camera extends Gizmo {

	private static final ArrayList<Camera> all = new ArrayList<>();

	public static Camera main = add( new Camera( 0, 0, Game.width, Game.height, 1 ) );

	public float zoom;

	public int x;
	public int y;
	public int width;
	public int height;

	public float[] matrix;

	public PointF scroll;
	public PointF centerOffset;

	private float shakeTime = 0f;
	private float shakeMagnitude = 0f;

	private PointF panTarget;
	private float panIntensity = 0f;
	private Visual followTarget = null;

	public Camera( int x, int y, int width, int height, float zoom ) {

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.zoom = zoom;

		matrix = new float[16];

		scroll = new PointF();
		centerOffset = new PointF();
	}

	// drops every camera; a full-screen one of zoom 1 becomes main
	public static synchronized Camera reset() {
		return reset( new Camera( 0, 0, Game.width, Game.height, 1 ) );
	}

	public static synchronized Camera reset( Camera newCamera ) {

		for (Camera camera : all) {
			camera.destroy();
		}
		all.clear();

		return main = add( newCamera );
	}

	public static synchronized Camera add( Camera camera ) {
		all.add( camera );
		return camera;
	}

	public static synchronized Camera remove( Camera camera ) {
		all.remove( camera );
		return camera;
	}

	public static synchronized void updateAll() {
		for (Camera c : new ArrayList<>( all )) {
			if (c != null && c.exists && c.active) {
				c.update();
			}
		}
	}

	public void resize( int width, int height ) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void update() {
		super.update();

		if (followTarget != null) {
			panTarget = followTarget.center().offset( centerOffset );
		}

		if (panIntensity > 0f && panTarget != null) {
			float step = Math.min( 1f, panIntensity * Game.elapsed );
			scroll.x += (panTarget.x - width / 2f - scroll.x) * step;
			scroll.y += (panTarget.y - height / 2f - scroll.y) * step;
		}

		if (shakeTime > 0) {
			shakeTime -= Game.elapsed;
			if (shakeTime <= 0) {
				shakeMagnitude = 0f;
			}
		}
	}

	public void shift( PointF point ) {
		scroll.offset( point );
		panIntensity = 0f;
	}

	public void snapTo( PointF point ) {
		scroll.set( point.x - width / 2f, point.y - height / 2f ).offset( centerOffset );
		panTarget = new PointF( point ).offset( centerOffset );
	}

	public void panTo( PointF dst, float intensity ) {
		panTarget = new PointF( dst ).offset( centerOffset );
		panIntensity = intensity;
		followTarget = null;
	}

	public void panFollow( Visual target, float intensity ) {
		followTarget = target;
		panIntensity = intensity;
	}

	public PointF screenToCamera( int x, int y ) {
		return new PointF(
			(x - this.x) / zoom + scroll.x,
			(y - this.y) / zoom + scroll.y );
	}

	public Point cameraToScreen( float x, float y ) {
		return new Point(
			(int)((x - scroll.x) * zoom + this.x),
			(int)((y - scroll.y) * zoom + this.y) );
	}

	public float screenWidth() {
		return width * zoom;
	}

	public float screenHeight() {
		return height * zoom;
	}

	public void shake( float magnitude, float duration ) {
		shakeMagnitude = magnitude;
		shakeTime = duration;
	}
}
