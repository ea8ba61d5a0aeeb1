/*
 * Keeps a pool of up to 75 small fog wisps that drift over mist-walkable cells near the camera,
 * and draws them as tinted pixel quads. Active wisps sit packed at indices 0 to activeCount-1.
 * update spawns wisps toward targetCount through the spawn budget, then ages and moves them, and
 * either recycles in place or retires any that expire, leave the window or leave mist. draw culls
 * to the view, hides wisps over unknown cells, fades them by age and near the hero, and submits a
 * single quad batch. setIntensity sets targetCount, which update then moves toward.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import Easing2.Interpolation;

public class FogParticleVisual extends Visual {

	private static final int MAX = 75;
	/**
	 * Each wisp adds at most two quads, so 75 wisps fill at most 150 of these slots; addQuad still
	 * refuses anything past the cap.
	 */
	private static final int MAX_QUADS = MAX * 4;

	/**
	 * Margin in pixels around the camera; wisps beyond it are recycled or retired during update.
	 */
	private static final float WINDOW = 30f;
	private static final float CULL = 8f;
	/**
	 * Radius in pixels around the hero's cell centre inside which wisps are faded out.
	 */
	private static final float HERO_REVEAL = 24f;

	public static class Wisp {
		public float x, y, vx, vy;
		public float age, life, maxAlpha, phase, bobSpeed;
		// selects the pixel shape drawn for this wisp (0..5)
		public int type;
	}

	private final Wisp[] wisps = new Wisp[MAX];
	private int activeCount = 0;
	private int targetCount = 0;
	private float intensity = 0.5f;
	private final WeatherSpawnBudget budget = new WeatherSpawnBudget(35f, 2);
	private float time = 0f;

	/**
	 * Each quad takes 32 floats: four corners of x, y, u, v, r, g, b, a.
	 */
	private final float[] quadData = new float[MAX_QUADS * 32];
	private int quadCount = 0;
	private final float[] matrix = new float[16];
	private FloatBuffer vertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(MAX_QUADS * 32 * Float.BYTES));

	public FogParticleVisual() {
		super(0, 0, 0, 0);
		for (int i = 0; i < MAX; i++) {
			wisps[i] = new Wisp();
			// With no level or camera yet, initWisp returns early and the wisp keeps zeroed
			// fields; it is set up again when update spawns it.
			initWisp(wisps[i], true);
		}
		setIntensity(intensity);
	}

	/**
	 * Tries up to 16 random cells and keeps the first mist-walkable one whose jittered point lies
	 * within 20 px of the view. For example, width 32 and cell 70 give column 6, row 2, so x falls
	 * in 97..111. If none fits, the wisp goes near the hero or at the view centre.
	 */
	private void initWisp(Wisp w, boolean random) {
		Level lvl = Dungeon.level;
		Camera cam = camera();
		if (lvl == null || cam == null) return;

		int width = lvl.width();
		int length = lvl.length();
		float left = cam.scroll.x - 20f;
		float right = cam.scroll.x + cam.width + 20f;
		float top = cam.scroll.y - 20f;
		float bottom = cam.scroll.y + cam.height + 20f;

		boolean edge = false;
		for (int attempt = 0; attempt < 16; attempt++) {
			int cell = Random.Int(length);
			if (FogCloudVisual.isMistWalkable(lvl, cell)) {
				float x = (cell % width) * 16f + Random.Float(1f, 15f);
				float y = (cell / width) * 16f + Random.Float(1f, 15f);
				if (x >= left && x <= right && y >= top && y <= bottom) {
					w.x = x;
					w.y = y;
					edge = true;
					break;
				}
			}
		}
		if (!edge) {
			Char hero = Dungeon.hero;
			if (hero != null) {
				int cell = hero.pos;
				w.x = (cell % width) * 16f + Random.Float(-20f, 20f);
				w.y = (cell / width) * 16f + Random.Float(-20f, 20f);
			} else {
				w.x = cam.scroll.x + cam.width * 0.5f;
				w.y = cam.scroll.y + cam.height * 0.5f;
			}
		}
		w.vx = Random.Float(-8f, 8f);
		w.vy = Random.Float(-1.5f, 1.5f);
		w.life = Random.Float(3.5f, 7.5f);
		// A random starting age spreads out the fades of the wisps built at construction.
		w.age = random ? Random.Float(0f, w.life) : 0f;
		w.type = Random.Int(6);
		float baseAlpha = Random.Float(0.28f, 0.45f);
		w.maxAlpha = Interpolation.weighted(intensity, 0.55f, 0.60f, baseAlpha);
		w.phase = Random.Float(0f, 6.28f);
		w.bobSpeed = Random.Float(1f, 2f);
	}

	/**
	 * Swap-remove: with activeCount 10 and targetCount 8, retire(3) swaps slots 3 and 9 and leaves
	 * 9 active. It returns false when no wisp is surplus, and the caller then reuses the wisp.
	 */
	private boolean retire(int index) {
		if (activeCount <= targetCount) return false;
		int last = --activeCount;
		Wisp old = wisps[index];
		wisps[index] = wisps[last];
		wisps[last] = old;
		return true;
	}

	@Override
	public void update() {
		super.update();
		float dt = Game.elapsed;
		if (dt <= 0f) return;
		time += dt;

		Level lvl = Dungeon.level;
		Camera cam = camera();
		if (lvl == null || cam == null) return;

		int width = lvl.width();
		float left = cam.scroll.x - WINDOW;
		float right = cam.scroll.x + cam.width + WINDOW;
		float top = cam.scroll.y - WINDOW;
		float bottom = cam.scroll.y + cam.height + WINDOW;

		int spawn = budget.take(dt, activeCount, targetCount);
		for (int i = 0; i < spawn; i++) {
			// New wisps take the first inactive slots, just past the packed active range.
			initWisp(wisps[activeCount], false);
			activeCount++;
		}

		for (int i = 0; i < activeCount; i++) {
			Wisp w = wisps[i];
			w.age += dt;
			int cx = (int)(w.x / 16f);
			int cy = (int)(w.y / 16f);
			// A column left of 0 or at width or beyond counts as off the mist.
			boolean stillOverMist = cx >= 0 && cx < width && FogCloudVisual.isMistWalkable(lvl, cy * width + cx);
			if (w.age >= w.life || w.x < left || w.x > right || w.y < top || w.y > bottom
					|| !stillOverMist) {
				if (!retire(i)) initWisp(w, false);
				else i--;
				continue;
			}
			// Per-wisp vertical bob of up to ±2.5 px, offset by its phase so wisps don't move in
			// step.
			float bob = (float)Math.sin(time * w.bobSpeed + w.phase) * 2.5f;
			w.x += w.vx * dt;
			w.y = Interpolation.step(w.vy, bob, dt, w.y);
		}
	}

	@Override
	public void draw() {
		if (!visible || activeCount <= 0) return;

		Level lvl = Dungeon.level;
		Camera cam = camera();
		if (lvl == null || cam == null) return;

		SnowScript shader = SnowScript.get();
		shader.camera(cam);

		Matrix.setIdentity(matrix);
		shader.uModel.valueM4(matrix);
		shader.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

		Blending.enable();
		Blending.setNormalMode();

		vertices.clear();
		quadCount = 0;
		int width = lvl.width();
		int height = lvl.height();
		int length = lvl.length();

		Char hero = Dungeon.hero;
		// Without a hero the far-off sentinel keeps every distance above HERO_REVEAL.
		float heroX = hero != null ? (hero.pos % width) * 16f + 8f : -9999f;
		float heroY = hero != null ? (hero.pos / width) * 16f + 8f : -9999f;

		float left = cam.scroll.x - CULL;
		float right = cam.scroll.x + cam.width + CULL;
		float top = cam.scroll.y - CULL;
		float bottom = cam.scroll.y + cam.height + CULL;

		for (int i = 0; i < activeCount; i++) {
			Wisp w = wisps[i];
			if (w.x < left || w.x > right || w.y < top || w.y > bottom) continue;

			int px = (int)(w.x / 16f);
			int py = (int)(w.y / 16f);
			// wisps over cells the hero has never seen or mapped stay hidden
			if (px >= 0 && px < width && py >= 0 && py < height) {
				int n = py * width + px;
				if (n >= 0 && n < length && !lvl.heroFOV[n] && !lvl.visited[n] && !lvl.mapped[n]) {
					continue;
				}
			}

			// Fades in and out over the wisp's life: age 1.75 of life 3.5 gives sin(π/2) = 1, so
			// full maxAlpha, while birth and death give 0.
			float a = w.maxAlpha * (float)Math.sin((w.age / w.life) * Math.PI);
			if (a <= 0.01f) continue;

			float distance = (float)Math.hypot(w.x - heroX, w.y - heroY);
			if (distance < HERO_REVEAL) {
				// At distance 12 the factor is 0.5; below 8.4 px it stays at the 0.35 floor.
				a *= Math.max(0.35f, distance / HERO_REVEAL);
			}

			int x = (int)w.x;
			int y = (int)w.y;
			// Positions are cut to whole pixels. Types 0–2 are single 1×1, 2×1 or 1×2 specks;
			// types 3–5 add a dimmer bluish body under a white core.
			if (w.type == 0) {
				addQuad(x, y, 1f, 1f, 0.82f, 0.90f, 0.96f, a);
			} else if (w.type == 1) {
				addQuad(x, y, 2f, 1f, 0.82f, 0.90f, 0.96f, a);
			} else if (w.type == 2) {
				addQuad(x, y, 1f, 2f, 0.82f, 0.90f, 0.96f, a);
			} else if (w.type == 3) {
				addQuad(x, y, 2f, 2f, 0.82f, 0.90f, 0.96f, a * 0.85f);
				addQuad(x, y, 1f, 1f, 1f, 1f, 1f, a);
			} else if (w.type == 4) {
				addQuad(x, y, 3f, 2f, 0.82f, 0.90f, 0.96f, a * 0.7f);
				addQuad(x + 1, y, 1f, 2f, 1f, 1f, 1f, a);
			} else {
				addQuad(x, y, 2f, 3f, 0.82f, 0.90f, 0.96f, a * 0.7f);
				addQuad(x, y + 1, 2f, 1f, 1f, 1f, 1f, a);
			}
		}

		if (quadCount > 0) {
			shader.drawQuadSet(quadData, vertices, quadCount);
		}
	}

	/**
	 * Writes corners in the order top-left, top-right, bottom-right, bottom-left, with matching
	 * 0/1 texture coordinates. The colour is scaled by the Visual's rm/gm/bm/am tint.
	 */
	private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
		if (quadCount >= MAX_QUADS) return;
		float x2 = x + w;
		float y2 = y + h;
		float cr = r * rm;
		float cg = g * gm;
		float cb = b * bm;
		float ca = a * am;
		int p = quadCount * 32;
		quadData[p] = x; quadData[p + 1] = y; quadData[p + 2] = 0f; quadData[p + 3] = 0f;
		quadData[p + 4] = cr; quadData[p + 5] = cg; quadData[p + 6] = cb; quadData[p + 7] = ca;
		quadData[p + 8] = x2; quadData[p + 9] = y; quadData[p + 10] = 1f; quadData[p + 11] = 0f;
		quadData[p + 12] = cr; quadData[p + 13] = cg; quadData[p + 14] = cb; quadData[p + 15] = ca;
		quadData[p + 16] = x2; quadData[p + 17] = y2; quadData[p + 18] = 1f; quadData[p + 19] = 1f;
		quadData[p + 20] = cr; quadData[p + 21] = cg; quadData[p + 22] = cb; quadData[p + 23] = ca;
		quadData[p + 24] = x; quadData[p + 25] = y2; quadData[p + 26] = 0f; quadData[p + 27] = 1f;
		quadData[p + 28] = cr; quadData[p + 29] = cg; quadData[p + 30] = cb; quadData[p + 31] = ca;
		quadCount++;
	}

	public void setIntensity(float value) {
		intensity = Math.max(0.1f, Math.min(1f, value));
		// Intensity 0.5 gives round(18 + 27.5) = 46 and 1.0 gives 73, both under MAX. The envelope
		// is applied to the unclamped value argument.
		float peakFactorF = Math.min(MAX, Math.round(18f + intensity * 55f));
		targetCount = Math.round(peakFactorF * WeatherSpawnBudget.envelope(value));
	}

	@Override
	public Camera camera() {
		// Uses the main camera when there is one, so spawning and culling follow the world view.
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Wisps are retired only while activeCount exceeds targetCount, so draining needs the target
	 * to drop to zero.
	 */
	public boolean isDrained() {
		return activeCount <= 0;
	}

	@Override
	public void destroy() {
		super.destroy();
		vertices = null;
		quadCount = 0;
	}
}
