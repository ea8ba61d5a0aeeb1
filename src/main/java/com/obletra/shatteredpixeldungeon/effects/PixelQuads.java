/*
 * Batches coloured rectangles for the snow shader. upload turns a packed array of 8 doubles per
 * quad (x, y, w, h, r, g, b in 0–255, then alpha) into a reusable direct vertex buffer. draw
 * renders the batch with normal or additive light blending, and Layer wraps it as a scene Visual.
 * clear and kill only reset the count, release drops the buffer, and draw does nothing until the
 * next upload.
 */
package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class PixelQuads {

	private FloatBuffer vertices;
	private int maxQuads = 0;
	private int quadCount = 0;

	private final float[] matrix = new float[16];

	/**
	 * When true, the batch is drawn additively and the blend mode is reset to normal afterward.
	 */
	public boolean lightMode = false;

	public void clear() {
		quadCount = 0;
	}

	public void draw( Camera cam ) {
		if (quadCount <= 0 || vertices == null) return;

		SnowScript shader = SnowScript.get();
		shader.camera( cam );
		Matrix.setIdentity( matrix );
		shader.uModel.valueM4( matrix );
		shader.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

		Blending.enable();
		if (lightMode) Blending.setLightMode();
		else Blending.setNormalMode(); 

		vertices.position(0);
		shader.drawQuadSet(vertices, quadCount);

		if (lightMode) Blending.setNormalMode();
	}

	public void release() {
		quadCount = 0;
		vertices = null;
		maxQuads = 0;
	}

	/**
	 * Alpha is multiplied by alphaScale, while colour channels are divided by 255. A count of zero
	 * or less empties the batch.
	 */
	public void upload( double[] quads, int count, float alphaScale ) {
		if (count <= 0) {
			quadCount = 0;
			return;
		}

		if (count > maxQuads) {
			// Capacity grows to at least double, with a minimum of 256. Starting empty, 300 quads
			// gives 300; a later 400 gives max(400, 600) = 600.
			maxQuads = Math.max( count, Math.max( 256, maxQuads * 2 ) );
			// 4 vertices of 8 floats per quad
			vertices = LevelEffectCallback.toFloatBuffer(
				ByteBuffer.allocateDirect( maxQuads * 128 ) );
		}

		vertices.clear();
		for (int i = 0; i < count; i++) {
			int base = i * 8;
			float x = (float) quads[base];
			float y = (float) quads[base + 1];
			float w = (float) quads[base + 2];
			float h = (float) quads[base + 3];
			float r = (float) (quads[base + 4] / 255.0);
			float g = (float) (quads[base + 5] / 255.0);
			float b = (float) (quads[base + 6] / 255.0);
			float a = (float) quads[base + 7] * alphaScale;
			LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad( vertices, x, y, 0, 0), r, g, b, a);
			LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad( vertices, x + w, y, 1, 0), r, g, b, a);
			LevelEffectCallback.putQuad( vertices.put( x + w ), y + h, 1, 1, r ).put( g ).put( b ).put( a );
			LevelEffectCallback.putQuad( vertices, x, y + h, 0, 1 ).put( r ).put( g ).put( b ).put( a );
		}
		vertices.position(0);
		quadCount = count;
	}

	public static class Layer extends Visual {

		public Camera cam;
		public final PixelQuads quads = new PixelQuads();

		public Layer() {
			super( 0, 0, 0, 0 );
		}

		@Override
		public Camera camera() {
			// Prefers an explicitly assigned camera, then the main camera, then whatever the
			// parent chain supplies.
			return cam != null ? cam : Camera.main != null ? Camera.main : super.camera();
		}

		@Override
		public void destroy() {
			super.destroy();
			quads.release();
		}

		@Override
		public void draw() {
			if (!visible) return;
			quads.draw( camera() );
		}

		@Override
		public boolean isVisible() {
			// Hidden whenever any ancestor is hidden, not just when this layer is.
			return visible && (parent == null || parent.isVisible());
		}

		@Override
		public void kill() {
			super.kill();
			// Resetting the count means a revived layer draws nothing until it receives a new
			// upload.
			quads.clear();
		}
	}
}
