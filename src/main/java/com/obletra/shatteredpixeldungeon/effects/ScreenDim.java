/*
 * Darkens the whole visible area with one colour, optionally leaving a clear circular, elliptical
 * or rectangular hole whose edge fades in over a ramp. The chainable setters configure the shared
 * ScreenDimShape. On each draw the code computes the camera's visible bounds and has the shape
 * split the dark area into rectangles, each with its own alpha. It then writes those rectangles as
 * quads into a reusable direct buffer and draws them with SnowScript.
 */
package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * 屏幕变暗：整屏颜色 + 几何形状。
 * <p>
 * 每帧由 {@link ScreenDimShape} 把可见区域分解为矩形，实时构造 quad 绘制。
 * <p>
 * 可用形状：
 * <pre>
 *   {@code dim} 0.0..1.0
 *   {@link #circle}  圆形中央通透
 *   {@link #ellipse} 单轴椭圆
 *   {@link #rect}    矩形中央通透
 *   {@link #dimColor(int)} 调整变暗色
 * </pre>
 */
public class ScreenDim extends Visual {

	/** 0 = 不改屏幕，1 = 整屏暗色。 */
	public float dim = 0f;

	/** 优先使用主相机，为空时退回默认相机。 */
	@Override
	public Camera camera() {
		Camera s = Camera.main;
		return s != null ? s : super.camera();
	}

	public final ScreenDimShape shape = new ScreenDimShape();

	private float cr, cg, cb;
	private FloatBuffer vertices;
	private int maxQuads = 0;

	private final float[] matrix = new float[16];

	public ScreenDim(int color) {
		super(0, 0, 0, 0);
		dimColor(color);
	}

	public static ScreenDim attach(int color) {
		ScreenDim d = new ScreenDim(color);
		GameScene.effect(d);
		return d;
	}

	public ScreenDim circle(float cx, float cy, float inner, float outer) {
		// A circle is an ellipse with axis (1, 0) and no stretch (k = 1).
		shape.ellipse(cx, cy, 1, 0, 1, inner, outer);
		return this;
	}

	public ScreenDim ellipse(float cx, float cy, float ux, float uy, float k, float inner, float outer) {
		shape.ellipse(cx, cy, ux, uy, k, inner, outer);
		return this;
	}

	public ScreenDim rect(float x, float y, float w, float h, float inner, float outer) {
		shape.rect(x, y, w, h, inner, outer);
		return this;
	}

	public ScreenDim dimColor(int color) {
		// Only the RGB bytes are used, so 0x336699 gives 0.2, 0.4 and 0.6. Alpha comes from each
		// quad of the shape.
		cr = ((color >> 16) & 0xFF) / 255f;
		cg = ((color >> 8) & 0xFF) / 255f;
		cb = (color & 0xFF) / 255f;
		return this;
	}

	@Override
	public boolean isVisible() {
		// Besides the usual visible and parent checks, the dim also counts as hidden while no
		// camera is available.
		return visible && camera() != null && (parent == null || parent.isVisible());
	}

	@Override
	public void draw() {
		Camera camera = camera();
		// 相机为空或暗度过低时不绘制。
		if (!visible || camera == null || !(dim * am > 0.002f)) return;

		final float overscan = 24f;
		float z = camera.zoom;
		// A zoom of zero or below is treated as 1 so the divisions stay finite.
		if (z <= 0) z = 1f;
		// The bounds are the camera's view in world space, widened by 24 on every side. For
		// example, scroll.x 100, camera.x 0, zoom 2, Game.width 800 and camera.width 200 give l =
		// 76 and r = 76 + 400 + 48 = 524.
		float l = camera.scroll.x - camera.x / z - overscan;
		float t = camera.scroll.y - camera.y / z - overscan;
		float r = l + Math.max(camera.width, Game.width / z) + overscan * 2f;
		float b = t + Math.max(camera.height, Game.height / z) + overscan * 2f;

		int n = shape.build(l, t, r, b, Math.min(1f, dim * am));
		if (n <= 0) return;

		if (n > maxQuads) {
			// The buffer grows to at least 256 quads and at least doubles each time, so
			// reallocation is rare. Each quad takes 4 vertices of 8 floats, which is 128 bytes.
			maxQuads = Math.max(n, Math.max(256, maxQuads * 2));
			vertices = LevelEffectCallback.toFloatBuffer(ByteBuffer.allocateDirect(maxQuads * 128));
		}
		vertices.clear();

		float[] quads = shape.out;
		for (int i = 0; i < n; i++) {
			// Each quad is stored as five floats in shape.out: x, y, w, h and alpha.
			int o = i * 5;
			float x = quads[o], y = quads[o + 1], w = quads[o + 2], h = quads[o + 3], aa = quads[o + 4];
			// 每个 quad 4 个顶点，每个顶点 8 floats：位置、纹理坐标、颜色。
			LevelEffectCallback.putQuad(vertices, x, y, 0, 0).put(cr).put(cg).put(cb).put(aa);
			LevelEffectCallback.putQuad(vertices, x + w, y, 1, 0).put(cr).put(cg).put(cb).put(aa);
			vertices.put(x + w).put(y + h).put(1).put(1).put(cr).put(cg).put(cb).put(aa);
			LevelEffectCallback.putQuad(vertices, x, y + h, 0, 1).put(cr).put(cg).put(cb).put(aa);
		}
		vertices.position(0);

		SnowScript script = SnowScript.get();
		script.camera(camera);
		// The quads are already in world coordinates, so the model matrix is the identity.
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		script.lighting(
				1, 1, 1, 1,
				0, 0, 0, 0);

		Blending.enable();
		// Normal blending is set explicitly in case an earlier visual left another mode active.
		Blending.setNormalMode();

		script.drawQuadSet(vertices, n);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Dropping the buffer and resetting maxQuads forces a fresh allocation if the dim is drawn
		// again.
		vertices = null;
		maxQuads = 0;
	}
}
