/*
 * Draws short-lived water wakes as single-pixel quads. It keeps a fixed pool of 140 wake nodes:
 * addWake fills a free slot, update ages the nodes and moves their splash drops under gravity, and
 * draw rebuilds one vertex buffer from scratch every frame and hands it to the shader in a single
 * batch. Colours come from sampling the level's water texture whenever that texture name changes.
 * While WeatherManager reports frozen water, no wakes spawn and every live node is switched off.
 */
package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.GameMath;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class MissileWaterWake extends Visual {

	private static final int MAX_NODES = 140;
	private static final int PIXEL = 1;
	/**
	 * Hard cap on quads per frame; addPixel silently drops anything past it.
	 */
	private static final int MAX_QUADS = 3920;

	public static class WakeNode {
		float x, y;
		float dirX, dirY; 
		float normX, normY; 
		float age;
		float life;
		boolean hasRing;
		int dropCount;
		float drop1X, drop1Y, drop1Vx, drop1Vy, drop1Life;
		float drop2X, drop2Y, drop2Vx, drop2Vy, drop2Life;
		boolean active;

		private WakeNode() {}
	}

	/**
	 * Nodes are allocated once in the initializer and reused; active marks which slots are live.
	 */
	private final WakeNode[] nodes = new WakeNode[MAX_NODES];
	/**
	 * Slot where the next free-slot search starts, and the slot overwritten when all 140 are busy;
	 * it always points one past the last spawned node.
	 */
	private int nextIdx = 0;

	private FloatBuffer vertices;
	private int quadCount = 0;
	private final float[] matrix = new float[16];

	/**
	 * Last water texture name sampled, compared by identity so the palette is only recomputed when
	 * Dungeon.level.waterTex() returns a different object.
	 */
	private Object cachedWaterTex = null;

	/**
	 * Defaults used until syncWaterPalette succeeds for the first time.
	 */
	private float crestR = 0.84f, crestG = 0.94f, crestB = 0.96f;
	private float ringR = 0.62f, ringG = 0.80f, ringB = 0.86f;

	private float troughR = 0.12f, troughG = 0.24f, troughB = 0.22f;

	{
		// Each quad needs 32 floats (4 vertices of 8 floats) at 4 bytes each.
		vertices = BufferUtils2.allocateFloats(
			ByteBuffer.allocateDirect(MAX_QUADS * 32 * 4));
		for (int i = 0; i < MAX_NODES; i++) nodes[i] = new WakeNode();
	}

	public MissileWaterWake() {
		super(0, 0, 0, 0);
	}

	/**
	 * Returns false when there is no level, the point lies outside the map, or the cell is ice;
	 * otherwise it is true for water cells or map value 29. For example, wx = 35 falls in tile
	 * column 2.
	 */
	private boolean isWaterPixel( float wx, float wy ) {
		if (Dungeon.level == null) return false;
		// world pixels to tile coordinates
		int tx = (int) Math.floor( wx / 16f );
		int ty = (int) Math.floor( wy / 16f );
		if (tx < 0 || tx >= Dungeon.level.width()
				|| ty < 0 || ty >= Dungeon.level.height()) return false;
		int cell = BufferUtils2.cellIndex(Dungeon.level, ty, tx);
		if (Char.isIceCell(cell)) return false;
		return Dungeon.level.water[cell]
			|| Dungeon.level.map[cell] == 29;
	}

	/**
	 * Fills slot i and advances nextIdx past it; vx and vy only give the direction. With (3, 4)
	 * the direction is (0.6, 0.8) and the normal, rotated 90°, is (-0.8, 0.6). A zero-length
	 * velocity falls back to the direction (1, 0).
	 */
	private void spawnIntoNode( WakeNode n, int i,
			float x, float y, float vx, float vy,
			boolean hasRing, boolean isFish ) {
		nextIdx = (i + 1) % MAX_NODES;
		float spd = (float)Math.hypot(vx, vy);
		float dx = (spd < 0.0001f) ? 1f : vx / spd;
		float dy = (spd < 0.0001f) ? 0f : vy / spd;
		n.active = true;
		n.x = x; n.y = y;
		n.dirX = dx; n.dirY = dy;
		n.normX = -dy; n.normY = dx;
		n.age = 0f;
		n.life = Random.Float(0.36f, 0.46f);
		n.hasRing = hasRing;
		n.dropCount = 0;
		// The first drop heads to a random side, angled backward and given an upward push
		// (negative y). The optional second drop uses the opposite side.
		if (isFish) {
			n.dropCount = Random.Float() < 0.45f ? 2 : 1;
			float side = Random.Int(2) == 0 ? 1f : -1f;
			float spreadSpd = Random.Float(11f, 20f);
			float spreadX = n.normX * side;
			float spreadY = n.normY * side;
			n.drop1X = Interpolation.mulMulAdd( n.normX, side, 1.2f, x);
			n.drop1Y = Interpolation.mulMulAdd(n.normY, side, 1.2f, y);
			n.drop1Vx = (spreadX * 0.85f - dx * 0.45f) * spreadSpd;
			n.drop1Vy = (spreadY * 0.85f - dy * 0.45f) * spreadSpd
				- Random.Float(6f, 12f);
			n.drop1Life = Random.Float(0.16f, 0.24f);
			if (n.dropCount >= 2) {
				float spd2 = Random.Float(10f, 18f);
				float sx2 = n.normX * (-side);
				float sy2 = n.normY * (-side);
				n.drop2X = BufferUtils2.lerp(n.normX, -side, 1.2f, x);
				n.drop2Y = BufferUtils2.lerp(n.normY, -side, 1.2f, y);
				n.drop2Vx = (sx2 * 0.85f - dx * 0.45f) * spd2;
				n.drop2Vy = (sy2 * 0.85f - dy * 0.45f) * spd2
					- Random.Float(6f, 12f);
				n.drop2Life = Random.Float(0.15f, 0.22f);
			}
		}
	}

	/**
	 * Averages a roughly 16×16 grid of texels: a 64-pixel-wide texture gives step 4, and anything
	 * under 16 pixels is read texel by texel. Channels are unpacked with red in the top byte.
	 */
	private void syncWaterPalette() {
		if (Dungeon.level == null) return;
		String tex = Dungeon.level.waterTex();
		if (tex == null || tex == cachedWaterTex) return;
		SmartTexture img = TextureCache.get(tex);
		if (img == null || img.bitmap == null) return;

		Pixmap pix = img.bitmap;
		int w = pix.getWidth(), h = pix.getHeight();
		int step = Math.max(1, w / 16);
		int vstep = Math.max(1, h / 16);
		double sumR = 0, sumG = 0, sumB = 0;
		int count = 0;
		for (int y = 0; y < h; y += vstep) {
			for (int x = 0; x < w; x += step) {
				int c32 = img.bitmap.getPixel(x, y);
				sumR += ((c32 >>> 24) & 0xFF) / 255.0;
				sumG += ((c32 >>> 16) & 0xFF) / 255.0;
				sumB += ((c32 >>> 8) & 0xFF) / 255.0;
				count++;
			}
		}
		if (count <= 0) return;
		float avgR = (float) (sumR / count);
		float avgG = (float) (sumG / count);
		float avgB = (float) (sumB / count);

		// This branch is taken only when red dominates: more than 2.2× green, 2.5× blue, and above
		// 0.35. Its crest and ring formulas can reach 1, so they are clamped. The other branch
		// stays below 1 without clamping, for example 0.72 + 0.25 = 0.97.
		boolean ice = avgR > avgG * 2.2f && avgR > avgB * 2.5f && avgR > 0.35f;
		if (ice) {
			crestR = GameMath.gate(0f, 0.70f + avgR * 0.30f, 1f);
			crestG = GameMath.gate(0f, 0.56f + avgG * 0.30f, 1f);
			crestB = GameMath.gate(0f, 0.18f + avgB * 0.30f, 1f);
			ringR = GameMath.gate(0f, 0.38f + avgR * 0.60f, 1f);
			ringG = GameMath.gate(0f, 0.24f + avgG * 0.60f, 1f);
			ringB = GameMath.gate(0f, 0.06f + avgB * 0.60f, 1f);
		} else {
			crestR = 0.72f + avgR * 0.25f;
			crestG = 0.74f + avgG * 0.25f;
			crestB = 0.75f + avgB * 0.25f;
			ringR = 0.44f + avgR * 0.48f;
			ringG = 0.48f + avgG * 0.48f;
			ringB = 0.50f + avgB * 0.48f;
		}
		// The trough is a darker shade, 58% of the average texture colour.
		troughR = avgR * 0.58f;
		troughG = avgG * 0.58f;
		troughB = avgB * 0.58f;
		cachedWaterTex = tex;
	}

	/**
	 * Passes fromX/fromY as the motion vector, floaterOnly as hasRing and diver as the drop flag.
	 * It searches for an inactive slot starting at nextIdx; if all slots are busy, the node at
	 * nextIdx is overwritten.
	 */
	public void addWake( float x, float y,
			float fromX, float fromY,
			boolean floaterOnly, boolean diver ) {
		if (WeatherManager.isWaterFrozen()) return;
		for (int i = 0; i < MAX_NODES; i++) {
			int idx = (nextIdx + i) % MAX_NODES;
			if (!nodes[idx].active) {
				spawnIntoNode(nodes[idx], idx, x, y, fromX, fromY,
					floaterOnly, diver);
				return;
			}
		}
		spawnIntoNode(nodes[nextIdx], nextIdx, x, y, fromX, fromY,
			floaterOnly, diver);
	}

	@Override
	public Camera camera() {
		Camera cam = super.camera();
		// Falls back to the main camera when no parent supplies one.
		return cam == null ? Camera.main : cam;
	}

	@Override
	public void destroy() {
		super.destroy();
		vertices = null;
		quadCount = 0;
	}

	/**
	 * Snaps to whole pixels and skips near-invisible quads (alpha ≤ 0.015). The colour is
	 * multiplied by this Visual's rm/gm/bm/am tint before being written as four vertices.
	 */
	private void addPixel(float x, float y,
			float r, float g, float b, float a) {
		if (quadCount >= MAX_QUADS || a <= 0.015f) return;
		float px = Math.round(x), py = Math.round(y);
		float px2 = px + PIXEL, py2 = py + PIXEL;
		r *= rm; g *= gm; b *= bm; a *= am;
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad( vertices, px, py, 0, 0), r, g, b, a);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad( vertices, px2, py, 1, 0), r, g, b, a);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad( vertices, px2, py2, 1, 1), r, g, b, a);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad( vertices, px, py2, 0, 1), r, g, b, a);
		quadCount++;
	}

	@Override
	public void update() {
		super.update();
		if (WeatherManager.isWaterFrozen()) {
			// Clears all wakes at once, so they don't resume after the water thaws.
			for (int i = 0; i < MAX_NODES; i++) nodes[i].active = false;
			return;
		}
		float dt = Game.elapsed;
		for (int i = 0; i < MAX_NODES; i++) {
			WakeNode n = nodes[i];
			if (!n.active) continue;
			n.age += dt;
			if (n.age >= n.life) {
				n.active = false;
				continue;
			}
			// A drop moves only until its own life ends, under 58 px/s² of downward gravity, while
			// the node itself may live on.
			if (n.dropCount >= 1 && n.age < n.drop1Life) {
				n.drop1X += n.drop1Vx * dt;
				n.drop1Y += n.drop1Vy * dt;
				n.drop1Vy += 58f * dt;
			}
			if (n.dropCount >= 2 && n.age < n.drop2Life) {
				n.drop2X += n.drop2Vx * dt;
				n.drop2Y += n.drop2Vy * dt;
				n.drop2Vy += 58f * dt;
			}
		}
	}

	@Override
	public void draw() {
		if (!visible || Dungeon.level == null) return;

		syncWaterPalette();

		Camera cam = camera();
		SnowScript shader = SnowScript.get();
		shader.camera(cam);
		Matrix.setIdentity(matrix);
		shader.uModel.valueM4(matrix);
		shader.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

		Blending.enable();
		Blending.setNormalMode();

		// The buffer is refilled from position 0 every frame, so quadCount must be reset along
		// with it.
		vertices.clear();
		quadCount = 0;

		for (int i = 0; i < MAX_NODES; i++) {
			WakeNode n = nodes[i];
			if (!n.active) continue;
			// t runs from 0 to 1 over the node's life. Alpha fades quadratically: at t = 0.5 it is
			// 0.25 × 0.72 = 0.18.
			float t = n.age / n.life;
			float inv = 1f - t;
			float alpha = inv * inv * 0.72f;

			float headDist = 1.0f + 4.4f * t;
			float armOffset = 0.5f + 1.8f * t;
			for (int side = -1; side <= 1; side += 2) {
				for (int arm = 0; arm < 3; arm++) {
					// Each side has three arms, each further back and dimmer than the last. Arms
					// whose sideways distance is under 0.2 are skipped, so at t = 0 (headDist 1.0)
					// only arm 0 is drawn.
					float armDist = headDist - arm * 1.1f;
					if (armDist < 0.2f) continue;
					float along = armOffset + arm * 1.05f;
					float armX = n.x - n.dirX * along + n.normX * side * armDist;
					float armY = n.y - n.dirY * along + n.normY * side * armDist;
					float lift = arm == 0 ? 1f : (arm == 1 ? 0.78f : 0.48f);
					addPixel(armX, armY, crestR, crestG, crestB, alpha * lift);
					// A trough pixel sits one step behind the leading arm during the first 65% of
					// life.
					if (arm == 0 && t < 0.65f) {
						addPixel( armX - n.dirX, armY - n.dirY,
							troughR, troughG, troughB, alpha * 0.42f);
					}
				}
			}

			if (n.hasRing) {
				// The ring is an ellipse flattened to 0.62 of its width. It uses 8 segments while
				// the radius is under 2.6, which holds until t ≈ 0.32, and 10 after that.
				float ringRadius = 1.4f + 3.8f * t;
				float ringRelY = ringRadius * 0.62f;
				float ringAlpha = inv * 0.52f;
				int segs = ringRadius < 2.6f ? 8 : 10;
				for (int s = 0; s < segs; s++) {
					double ang = Math.PI * 2 * s / segs;
					float rx = n.x + (float) Math.cos(ang) * ringRadius;
					float ry = n.y + (float) Math.sin(ang) * ringRelY;
					addPixel(rx, ry, ringR, ringG, ringB, ringAlpha);
				}
			}

			// A drop is drawn only while it lives and is over a water tile, so drops that land on
			// dry ground vanish.
			if (n.dropCount >= 1 && n.age < n.drop1Life
					&& isWaterPixel(n.drop1X, n.drop1Y)) {
				float a = Interpolation.easeOut(n.age, n.drop1Life, 1.00f, 0.85f);
				addPixel(n.drop1X, n.drop1Y, crestR, crestG, crestB, a);
			}
			if (n.dropCount >= 2 && n.age < n.drop2Life
					&& isWaterPixel(n.drop2X, n.drop2Y)) {
				float a = Interpolation.easeOut(n.age, n.drop2Life, 1.00f, 0.80f);
				addPixel(n.drop2X, n.drop2Y, crestR, crestG, crestB, a);
			}
		}

		// The whole frame is sent in one drawQuadSet call, and nothing is drawn when no quad was
		// added.
		if (quadCount > 0) {
			vertices.position(0);
			shader.drawQuadSet(vertices, quadCount);
		}
	}

	@Override
	public boolean isVisible() {
		return visible;
	}
}
