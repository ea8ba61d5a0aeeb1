package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import Easing2.Interpolation;

/**
 * Camera framing effect: corner brackets close in on a 48px area, a white flash
 * with a short shake follows, then white ghost silhouettes of the targets and an
 * expanding frame fade out while a {@link ScreenDim} darkens the area.
 *
 * The quads are built on the CPU by {@link CameraRaster} and drawn with
 * {@link SnowScript} through the main camera.
 */
public class CameraFX extends Visual {

	/* ============================================================ */
	/* Timing                                                         */
	/* ============================================================ */

	private static final float FLOAT_DUR      = 0.66f;

	/* ============================================================ */
	/* State                                                          */
	/* ============================================================ */

	private float time;

	private final CameraRaster raster = new CameraRaster();

	private FloatBuffer vertices;
	private int quadCount;

	private CharSprite[] targets = new CharSprite[]{};

	// ScreenDim scrim, removed when the effect ends
	private ScreenDim dim;

	// Vertex buffer capacity (grow on demand)
	private int maxQuads = 0;

	// Identity model matrix
	private final float[] matrix = new float[16];

	/* ============================================================ */
	/* Factory / entry points                                         */
	/* ============================================================ */

	public CameraFX() {
		super(0, 0, 0, 0);
	}

	/**
	 * Play the camera FX around a cell. The effect itself is created on the render thread.
	 * @param spot    cell around which to play the FX
	 * @param targets characters whose sprites get ghost silhouettes
	 */
	public static void show(int spot, List<Char> targets) {
		int cx = Dungeon.level.width();
		// Cells are 16px and the area starts one cell up and left, so the 48px square covers the
		// 3x3 cells around spot. With width 32 and spot 70: column 6, row 2, so px is 80 and py is
		// 16.
		int px = (spot % cx - 1) * 16;
		int py = (spot / cx - 1) * 16;

		// Capture the sprite references now.
		CharSprite[] tg = new CharSprite[targets.size()];
		// Sprites are read here on the calling thread; the render-thread task below only sees this
		// array.
		for (int i = 0; i < tg.length; i++) tg[i] = targets.get(i).sprite;

		Game.runOnRenderThread( () -> {
			ScreenDim dm = ScreenDim.attach(0);
			CameraFX fx = new CameraFX();
			fx.reset(px, py, tg, dm);
			GameScene.effect(fx);
		} );
	}

	/**
	 * The render-thread part of show: the area's top left corner in pixels and the sprites are
	 * already worked out.
	 */
	public static void showAt(int px, int py, CharSprite[] tg) {
		ScreenDim dm = ScreenDim.attach(0);
		CameraFX fx = new CameraFX();
		fx.reset(px, py, tg, dm);
		GameScene.effect(fx);
	}

	/* ============================================================ */
	/* Core draw                                                      */
	/* ============================================================ */

	@Override
	public Camera camera() {
		// Prefer the main camera when there is one.
		Camera main = Camera.main;
		return main != null ? main : super.camera();
	}

	@Override
	public void destroy() {
		dropDim();
		super.destroy();
		quadCount = 0;
		vertices = null;
		maxQuads = 0;
		// An empty array rather than null keeps the target loop in apply working if it runs again.
		targets = new CharSprite[0];
	}

	@Override
	public void draw() {
		// Nothing is drawn until upload has filled the buffer at least once.
		if ( !visible || quadCount <= 0 || vertices == null ) return;

		SnowScript script = SnowScript.get();
		script.camera(camera());

		// Quad corners are already in camera coordinates, so the model matrix stays identity.
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);

		script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);
		Blending.enable();
		Blending.setNormalMode();

		vertices.position(0);
		script.drawQuadSet(vertices, quadCount);
	}

	private void upload() {
		int frameQuads = raster.count;
		if (frameQuads == 0) {
			quadCount = 0;
			return;
		}

		if (frameQuads > maxQuads) {
			// Capacity is at least 128 quads and at least doubles, so reallocation is rare: 130
			// quads with room for 128 grows it to 256.
			maxQuads = Math.max(frameQuads, Math.max(128, maxQuads * 2));
			// 4 vertices of 8 floats of 4 bytes per quad
			ByteBuffer bb = ByteBuffer.allocateDirect(maxQuads * 4 * 8 * 4);
			vertices = LevelEffectCallback.toFloatBuffer(bb);
		}
		// Rewrites from the start; leftover vertices past frameQuads are never drawn because
		// quadCount limits the draw.
		vertices.clear();

		double[] o = raster.out;
		for (int k = 0; k < frameQuads; k++) {
			int s = k * 8;
			float x = (float) o[s];
			float y = (float) o[s + 1];
			float w = (float) o[s + 2];
			float h = (float) o[s + 3];
			// Raster colours are 0-255 channel values, while its alpha is already 0-1.
			float r = (float) (o[s + 4] / 255.0);
			float g = (float) (o[s + 5] / 255.0);
			float b = (float) (o[s + 6] / 255.0);
			float a = (float) o[s + 7] * am;

			// Corners go top-left, top-right, bottom-right, bottom-left, each as x, y, u, v, r, g,
			// b, a.
			LevelEffectCallback.writeQuad( LevelEffectCallback.putQuad(vertices, x, y, 0f, 0f), r, g, b, a );
			LevelEffectCallback.writeQuad( LevelEffectCallback.putQuad(vertices, x + w, y, 1f, 0f), r, g, b, a );
			vertices.put(x + w).put(y + h).put(1f).put(1f).put(r).put(g).put(b).put(a);
			LevelEffectCallback.putQuad(vertices, x, y + h, 0f, 1f).put(r).put(g).put(b).put(a);
		}
		vertices.position(0);
		quadCount = frameQuads;
	}

	@Override
	public boolean isVisible() {
		return visible && (parent == null || parent.isVisible());
	}

	@Override
	public void kill() {
		super.kill();
		quadCount = 0;
		dropDim();
	}

	/* ============================================================ */
	/* Lifecycle                                                      */
	/* ============================================================ */

	/**
	 * Restart this effect for a new 48px area, target sprites and scrim,
	 * and build the first frame right away.
	 */
	public void reset(int px, int py, CharSprite[] tg, ScreenDim dm) {
		// revive lets a killed instance be restarted with the same buffers.
		revive();
		raster.reset(px, py);
		targets = tg;
		dim = dm;
		time = 0;
		quadCount = 0;
		visible = true;
		// Builds the first frame now so the first draw after this call is not empty.
		apply();
	}

	@Override
	public void update() {
		super.update();
		if (!alive) return;
		time += Game.elapsed;
		// The expanding frame, the last timed part of CameraRaster, ends at 0.66. killAndErase
		// also removes the scrim through kill.
		if (time >= FLOAT_DUR) {
			killAndErase();
			return;
		}
		apply();
	}

	private void apply() {
		double t = time;

		// scrim (dim)
		if (dim != null) {
			dim.dim = (float) CameraRaster.dimAlpha(t);
			// The scrim rect follows the shake offset.
			int bseed = raster.x0();
			// Only x follows the shake, matching the offset CameraRaster applies to every quad.
			dim.rect(bseed + CameraRaster.shakeX(t), raster.y0(), 47f, 47f, 0, 0);
		}

		// ghost silhouettes
		raster.clearGhosts();
		// Runs are cleared every frame and rebuilt only inside the ghost window, so moving targets
		// are followed and runs never pile up.
		if (CameraRaster.ghostActive(t)) {
			for (CharSprite s : targets) {
				// Sprites removed from the scene or hidden get no silhouette.
				if (s == null || s.parent == null || !s.visible) continue;
				SpriteMask mask = SpriteMask.of(s);
				if (mask == null) continue;
				// Recover the rendered screen position from Visual placement.
				float sx = Interpolation.scaledEdge(1f, s.scale.x, s.origin.x, s.x);
				float sy = Interpolation.scaledEdge(1f, s.scale.y, s.origin.y, s.y);
				raster.addGhost(mask.solid, mask.w, mask.h, sx, sy, s.scale.x, s.scale.y);
			}
		}

		// build and upload this frame's quads
		raster.frame(t);
		// Must follow raster.frame, which refills raster.out.
		upload();
	}

	private void dropDim() {
		// Clearing dim makes a repeat call from kill or destroy do nothing.
		if (dim != null) {
			dim.killAndErase();
			dim = null;
		}
	}
}
