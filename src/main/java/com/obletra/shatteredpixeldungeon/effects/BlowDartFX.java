/*
 * Runs a blow dart shot over time and draws it. `reset` seeds a `BlowDartRaster` and sets a start
 * delay. `update` advances the raster at 30 frames per second and uploads its pixels as quads only
 * when a frame changed. `draw` renders those quads with `SnowScript`. Each callback runs at most
 * once, on landing, `kill` or `destroy`, whichever comes first.
 */
package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;
import com.watabou.utils.Callback;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Plays a {@link BlowDartRaster} animation as a batch of quads, one per
 * pixel. The callback fires once the dart lands, or when the effect is
 * killed or destroyed before that.
 */
public class BlowDartFX extends Visual {

	/**
	 * Counts resets across all instances, so consecutive darts get different raster seeds.
	 */
	private static int shots = 0;

	private final BlowDartRaster raster = new BlowDartRaster();
	private FloatBuffer vertices;
	private int maxQuads = 0;
	private int quadCount;
	private float time;
	private int frame;
	private Callback callback;

	private static final int BYTES_PER_QUAD = 32 * Float.BYTES;

	public BlowDartFX() {
		super( 0, 0, 0, 0 );
	}

	/**
	 * The field is cleared before the call, so a callback that kills or destroys this effect
	 * cannot fire twice.
	 */
	private void arrive() {
		if (callback == null) return;

		Callback c = callback;
		callback = null;

		c.call();
	}

	private void upload() {
		int count = raster.count;
		if ( count > maxQuads ) {
			// Capacity grows to the largest of the needed count, 64 and double the old size. For
			// example, 70 pixels from zero gives 70, then 100 pixels gives 140.
			maxQuads = Math.max( count, Math.max( 64, maxQuads * 2 ) );
			vertices = LevelEffectCallback.toFloatBuffer( ByteBuffer.allocateDirect( maxQuads * BYTES_PER_QUAD ) );
		}
		vertices.clear();
		double[] out = raster.out;
		for (int i = 0; i < count; i++) {
			int j = i * 6;
			float x = (float) out[j];
			float y = (float) out[j + 1];
			// The raster stores colour channels as 0 to 255 and alpha as 0 to 1.
			float r = (float) (out[j + 2] / 255.0);
			float g = (float) (out[j + 3] / 255.0);
			float b = (float) (out[j + 4] / 255.0);
			float a = (float) out[j + 5] * am;

			LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x, y, 0, 0), r, g, b, a );
			LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x + 1, y, 1, 0), r, g, b, a );
			LevelEffectCallback.putQuad( vertices.put( x + 1 ), y + 1, 1, 1, r )
					.put( g ).put( b ).put( a );
			LevelEffectCallback.putQuad(vertices, x, y + 1, 0, 1)
					.put( r ).put( g ).put( b ).put( a );
		}
		vertices.position( 0 );
		quadCount = count;
	}

	private final float[] matrix = new float[16];

	@Override
	public Camera camera() {
		Camera main = Camera.main;
		return main != null ? main : super.camera();
	}

	@Override
	public void destroy() {
		super.destroy();

		// With no buffer, `draw` skips this effect, and a later upload reallocates because
		// `maxQuads` is zero again.
		quadCount = 0;
		vertices = null;
		maxQuads = 0;

		try {
			// A throwing callback is reported instead of escaping `destroy`.
			arrive();
		} catch (Exception e) {
			Game.reportException( e );
		}
	}

	@Override
	public void draw() {
		// Nothing is drawn while the delay is still counting down or before the first upload.
		if ( !visible || quadCount <= 0 || vertices == null || time < 0 ) return;

		SnowScript shader = SnowScript.get();
		shader.camera( camera() );

		Matrix.setIdentity( matrix );
		shader.uModel.valueM4( matrix );
		shader.lighting(1, 1, 1, 1, 0, 0, 0, 0);

		Blending.enable();
		Blending.setNormalMode();

		vertices.position( 0 );
		shader.drawQuadSet( vertices, quadCount );
	}

	@Override
	public boolean isVisible() {
		return visible && (parent == null || parent.isVisible());
	}

	@Override
	public void kill() {
		super.kill();
		quadCount = 0;
		arrive();
	}

	public void reset(float mx, float my, float tx, float ty, float delay, Callback callback) {
		revive();
		// The seed is (shots mod 65536) * 77 + 1000: 1000 for the first shot, 1077 for the second.
		raster.reset( BlowDartRaster.rnd(mx), BlowDartRaster.rnd(my), BlowDartRaster.rnd(tx), BlowDartRaster.rnd(ty), (shots++ & 0xffff) * 77L + 1000L );
		this.callback = callback;
		// Negative time holds the remaining delay. `frame` -1 makes the first step render frame 0,
		// which emits the puff.
		time = -Math.max( 0, delay );
		frame = -1;
		quadCount = 0;
		visible = true;
	}

	@Override
	public void update() {
		super.update();
		if ( !alive ) return;
		time += Game.elapsed;
		if ( time < 0 ) return;

		// Frames are stepped one at a time because the raster's particles move once per call. For
		// a 100-pixel shot, flight is 5 and total is 21, so landing fires at about 0.17 s and the
		// effect is killed at 0.7 s.
		int target = (int) (time * 30f);
		boolean advanced = false;
		while (frame < target && frame < raster.total - 1) {
			frame++;
			raster.frame( frame );
			advanced = true;
		}
		if ( frame >= raster.flight ) arrive();
		if ( target >= raster.total ) { kill(); return; }
		if ( advanced ) upload();
	}
}
