// Stand-in for the engine's Game: the application. It is the libGDX
// ApplicationListener, so a launcher can hand it to HeadlessApplication, and a test can call
// create() and then render() once per frame. Every render() is one step of STEP seconds (times
// timeScale): a scene switch asked for since the last step is made first (the old scene is
// destroyed, the new one made through its no-argument constructor and create()d), then the queued
// input events and runOnRenderThread callbacks are handled, then the scene and the cameras are
// updated. Nothing is drawn.
package com.watabou.noosa;

import com.badlogic.gdx.ApplicationListener;
import com.watabou.input.KeyEvent;
import com.watabou.input.PointerEvent;
import com.watabou.input.ScrollEvent;
import com.watabou.utils.Callback;

import java.util.ArrayList;

public class Game implements ApplicationListener {

	public static Game instance;

	// screen size in pixels
	public static int width = 1280;
	public static int height = 720;

	// seconds of game time per step at timeScale 1
	public static final float STEP = 1f / 60f;

	public static PlatformSupport platform = new PlatformSupport();

	protected static Class<? extends Scene> sceneClass;
	protected static boolean requestedReset = true;

	protected Scene scene;

	public static float timeScale = 1f;
	public static float elapsed = 0f;
	public static float timeTotal = 0f;
	public static long frameId = 0;

	private static Thread renderThread;

	private static final ArrayList<Callback> toRun = new ArrayList<>();

	public Game( Class<? extends Scene> c, PlatformSupport platform ) {
		super();
		sceneClass = c;
		if (platform != null) {
			Game.platform = platform;
		}
	}

	@Override
	public void create() {
		instance = this;
		renderThread = Thread.currentThread();
		requestedReset = true;
	}

	@Override
	public void resize( int width, int height ) {
		if (width > 0 && height > 0) {
			Game.width = width;
			Game.height = height;
		}
	}

	@Override
	public void render() {
		renderThread = Thread.currentThread();
		step();
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		if (scene != null) {
			scene.destroy();
			scene = null;
		}
		instance = null;
	}

	public static void resetScene() {
		switchScene( sceneClass );
	}

	public static void switchScene( Class<? extends Scene> c ) {
		sceneClass = c;
		requestedReset = true;
	}

	public static Scene scene() {
		return instance != null ? instance.scene : null;
	}

	public static boolean isRenderThread() {
		return Thread.currentThread() == renderThread;
	}

	protected void step() {

		if (requestedReset) {
			requestedReset = false;
			switchScene();
		}

		elapsed = timeScale * STEP;
		timeTotal += elapsed;
		frameId++;

		update();
	}

	protected void switchScene() {

		Camera.reset();

		if (scene != null) {
			scene.destroy();
		}
		scene = null;

		try {
			scene = sceneClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException( e );
		}
		scene.create();
	}

	protected void update() {

		PointerEvent.processPointerEvents();
		KeyEvent.processKeyEvents();
		ScrollEvent.processScrollEvents();

		ArrayList<Callback> callbacks;
		synchronized (toRun) {
			callbacks = new ArrayList<>( toRun );
			toRun.clear();
		}
		for (Callback c : callbacks) {
			c.call();
		}

		if (scene != null) {
			scene.update();
		}
		Camera.updateAll();
	}

	// runs the callback at the next step, on the thread that steps the game
	public static void runOnRenderThread( Callback c ) {
		synchronized (toRun) {
			toRun.add( c );
		}
	}

	public static void reportException( Throwable tr ) {
		tr.printStackTrace();
	}
}
