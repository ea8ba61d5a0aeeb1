/*
 * Simulates and draws short-lived sparkles on water tiles that are in the hero's view near the
 * camera. Glints live in a preallocated array whose first activeCount slots are live. update()
 * appends new glints as the WeatherSpawnBudget allows and ages them. It respawns or swaps out any
 * glint that expires, leaves water or view, or falls off screen. Glints never move, so each one
 * sparkles on a single spot for its short life. draw() fills one direct vertex buffer per frame
 * and submits it as a single light-blended batch through SnowScript.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Brief sparkles on visible water cells.
 *
 * <p>This class consumes {@code intensity} only as a visual density input.</p>
 */
public class SunGlintVisual extends Visual {

	/**
	 * EDGE_PAD (20) is wider than SPAWN_PAD (10), so a newly placed glint always starts inside the
	 * bounds that update() uses to kill it.
	 */
	private static final float BASE_RATE = 60f;
	private static final int MAX_GLINTS = 96;
	private static final int MAX_BATCH = 3;
	private static final float EDGE_PAD = 20f;
	private static final float SPAWN_PAD = 10f;

	/**
	 * A cross glint emits five quads, so 96 cross glints need exactly 480; the buffer is 480 × 32
	 * floats × 4 bytes = 61440 bytes.
	 */
	private static final int MAX_QUADS = 480;
	private static final int VERTS_PER_QUAD = 4;
	// position, texture coordinate and color per vertex
	private static final int FLOATS_PER_VERT = 8;
	private static final int FLOATS_PER_QUAD =
			VERTS_PER_QUAD * FLOATS_PER_VERT;

	private final Glint[] glints;
	private final float[] matrix = new float[16];
	/**
	 * Slots 0 to activeCount-1 are live, and later slots are parked for reuse by the spawn loop.
	 */
	private int activeCount = 0;
	private int quadCount = 0;
	private FloatBuffer vertices;
	private float intensity = 0.5f;
	private int targetCount = 0;
	private final WeatherSpawnBudget budget;
	private float time = 0f;

	public SunGlintVisual() {
		super(0, 0, 0, 0);
		this.glints = new Glint[MAX_GLINTS];
		this.vertices = BufferUtils2.asFloatBuffer(ByteBuffer
				.allocateDirect(MAX_QUADS * FLOATS_PER_QUAD * 4));
		this.budget = new WeatherSpawnBudget(BASE_RATE, MAX_BATCH);

		// Every slot is filled here, but activeCount stays 0, so nothing is live until update()
		// spawns it.
		for (int i = 0; i < MAX_GLINTS; i++) {
			glints[i] = new Glint();
			initGlint(glints[i], true);
		}

		setIntensity(intensity);
	}

	@Override
	public Camera camera() {
		Camera main = Camera.main;
		return main != null ? main : super.camera();
	}

	public void setIntensity(float intensity) {
		this.intensity = Math.max(0.1f, Math.min(1.0f, intensity));
		// Intensity is clamped to 0.1–1.0, which gives a target of 20 to 96 before the envelope.
		// At 0.5 the target is 0.5 × 84 + 12 = 54.
		this.targetCount = Math.min(MAX_GLINTS, Math.round(this.intensity * 84 + 12));
		targetCount = Math.round(targetCount * WeatherSpawnBudget.envelope(intensity));
	}

	@Override
	public void update() {
		super.update();
		float dt = Game.elapsed;
		if (dt <= 0) {
			return;
		}

		time += dt;

		Level level = Dungeon.level;
		Camera camera = camera();
		if (level == null || camera == null) {
			return;
		}

		int length = level.length();
		int width = level.width();
		float left = camera.scroll.x - EDGE_PAD;
		float right = camera.scroll.x + camera.width + EDGE_PAD;
		float top = camera.scroll.y - EDGE_PAD;
		float bottom = camera.scroll.y + camera.height + EDGE_PAD;

		// New glints are appended at the end of the live range and are checked by the loop below
		// in the same frame.
		int toSpawn = budget.take(dt, activeCount, targetCount);
		for (int i = 0; i < toSpawn; i++) {
			Glint glint = glints[activeCount];
			initGlint(glint, false);
			activeCount++;
		}

		// retire() swaps the last active glint into slot i, so i only advances
		// when the glint in it was kept
		int i = 0;
		while (i < activeCount) {
			Glint glint = glints[i];
			// A slot that initGlint could not place within its 32 attempts is treated like a dead
			// glint.
			if (!glint.active) {
				if (!retire(i)) {
					initGlint(glint, false);
					i++;
				}
				continue;
			}

			glint.age += dt;
			int cx = (int)(glint.x / 16f);
			int cy = (int)(glint.y / 16f);
			int cell = cx + cy * width;
			// A glint is valid on an interior tile in view whose terrain value is 29 or whose
			// water flag is set. The water flag is read only when level.water is not null.
			boolean valid = cx >= 1 && cy >= 1
					&& cx < width - 1 && cy < level.height() - 1
					&& cell >= 0 && cell < length
					&& level.heroFOV[cell]
					&& (level.map[cell] == 29 || (level.water != null && level.water[cell]));

			boolean dead = !valid
					|| glint.age >= glint.life
					|| glint.x < left || glint.x > right
					|| glint.y < top || glint.y > bottom;
			if (dead) {
				// At or below target, the glint is re-placed in its own slot instead of being
				// removed.
				if (!retire(i)) {
					initGlint(glint, false);
					i++;
				}
				continue;
			}

			// Glints do not move; only their age advances.
			i++;
		}
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * True once no glints are live.
	 */
	public boolean isDrained() {
		return activeCount <= 0;
	}

	@Override
	public void draw() {
		if (!visible || activeCount <= 0 || vertices == null) {
			return;
		}
		Level level = Dungeon.level;
		Camera camera = camera();
		if (level == null || camera == null) {
			return;
		}

		int width = level.width();
		SnowScript shader = SnowScript.get();
		shader.camera(camera);
		// The identity model matrix means quads are given in the camera's world pixels.
		Matrix.setIdentity(matrix);
		shader.uModel.valueM4(matrix);
		shader.lighting(
				1.0f, 1.0f, 1.0f, 1.0f,
				0, 0, 0, 0);

		Blending.enable();
		Blending.setLightMode();
		// The buffer and quadCount are rebuilt from scratch on each draw.
		vertices.clear();
		quadCount = 0;

		for (int i = 0; i < activeCount; i++) {
			Glint glint = glints[i];
			if (!glint.active) {
				continue;
			}
			int cx = (int)(glint.x / 16f);
			int cy = (int)(glint.y / 16f);
			int cell = cx + cy * width;
			// Drawing checks only the cell range and view, not the border tiles that update()
			// excludes.
			if (cell < 0 || cell >= level.length() || !level.heroFOV[cell]) {
				continue;
			}

			float lifeRatio = glint.age / glint.life;
			// Alpha rises and falls as a half sine over the glint's life. At a ratio of 0.5 it
			// equals maxAlpha, and any glint with alpha at or below 0.02 is skipped.
			float envelope = (float)Math.sin(lifeRatio * Math.PI);
			float a = glint.maxAlpha * envelope;
			if (a <= 0.02f) {
				continue;
			}

			int px = (int)glint.x;
			int py = (int)glint.y;
			// A cross is a bright centre pixel plus four half-alpha neighbours one pixel away,
			// while a plain glint is a single warm pixel.
			if (glint.isCross) {
				addQuad(px, py, 1.0f, 1.0f, 1.0f, 1.0f, 0.95f, a);
				addQuad(px - 1, py, 1.0f, 1.0f, 1.0f, 0.96f, 0.80f, a * 0.5f);
				addQuad(px + 1, py, 1.0f, 1.0f, 1.0f, 0.96f, 0.80f, a * 0.5f);
				addQuad(px, py - 1, 1.0f, 1.0f, 1.0f, 0.96f, 0.80f, a * 0.5f);
				addQuad(px, py + 1, 1.0f, 1.0f, 1.0f, 0.96f, 0.80f, a * 0.5f);
			} else {
				addQuad(px, py, 1.0f, 1.0f, 1.0f, 0.96f, 0.80f, a);
			}
		}

		if (quadCount > 0) {
			// Rewinds the buffer so the draw starts at the first float written.
			vertices.position(0);
			shader.drawQuadSet(vertices, quadCount);
		}
		// Restores normal blending for the visuals drawn after this one.
		Blending.setNormalMode();
	}

	@Override
	public void destroy() {
		super.destroy();
		// After this, draw() returns early because vertices is null.
		vertices = null;
		quadCount = 0;
	}

	public static class Glint {
		public float x;
		public float y;
		public float age;
		public float life;
		public float maxAlpha;
		public boolean isCross;
		public boolean active = false;
	}

	/**
	 * Tries up to 32 random cells and takes the first interior, in-view water tile whose random
	 * inset point lies within the camera rectangle padded by SPAWN_PAD. If every attempt fails,
	 * the glint is marked inactive. With no level or camera, it returns and leaves the glint
	 * unchanged.
	 */
	private void initGlint(Glint glint, boolean randomAge) {
		Level level = Dungeon.level;
		Camera camera = camera();
		if (level == null || camera == null) {
			return;
		}

		int length = level.length();
		int width = level.width();
		float left = camera.scroll.x - SPAWN_PAD;
		float right = camera.scroll.x + camera.width + SPAWN_PAD;
		float top = camera.scroll.y - SPAWN_PAD;
		float bottom = camera.scroll.y + camera.height + SPAWN_PAD;
		for (int attempt = 0; attempt < 32; attempt++) {
			int cell = Random.Int(length);
			int cx = cell % width;
			int cy = cell / width;
			if (cx < 1 || cy < 1 || cx >= width - 1 || cy >= level.height() - 1) {
				continue;
			}
			if ((level.map[cell] != 29 && (level.water == null || !level.water[cell]))
					|| !level.heroFOV[cell]) {
				continue;
			}

			float x = cx * 16f + Random.Float(1, 15);
			float y = cy * 16f + Random.Float(1, 15);
			if (x < left || x > right || y < top || y > bottom) {
				continue;
			}

			glint.x = x;
			glint.y = y;
			glint.life = Random.Float(0.6f, 1.4f);
			// A random age staggers glints that are initialised together.
			glint.age = randomAge ? Random.Float(0, glint.life) : 0f;
			// The chance of a cross grows with intensity, from 0.25 + 0.1 × 0.45 = 0.295 at the
			// minimum to 0.70 at 1.0.
			glint.isCross = Random.Float() < 0.25f + intensity * 0.45f;
			glint.maxAlpha = Random.Float(0.55f, 0.95f);
			glint.active = true;
			return;
		}

		glint.active = false;
	}

	/**
	 * Returns false and changes nothing at or under target. Otherwise it shrinks the live range
	 * and swaps slot i with the last live slot.
	 */
	private boolean retire(int i) {
		if (activeCount <= targetCount) {
			return false;
		}
		activeCount--;
		Glint tmp = glints[i];
		glints[i] = glints[activeCount];
		glints[activeCount] = tmp;
		return true;
	}

	private void addQuad(float x, float y, float width, float height,
	                     float r, float g, float b, float a) {
		// Quads beyond MAX_QUADS are dropped without notice.
		if (quadCount >= MAX_QUADS) {
			return;
		}

		float x2 = x + width;
		float y2 = y + height;
		// Colour is multiplied by the Visual's rm, gm, bm and am, so tinting this visual tints
		// every glint.
		r *= rm;
		g *= gm;
		b *= bm;
		a *= am;
		// Corners are written in the order (x,y), (x2,y), (x2,y2), (x,y2), with texture
		// coordinates from 0 to 1. The colour follows each vertex.
		LevelEffectCallback.putColor(LevelEffectCallback.putVertex(vertices, x, y, 0, 0), r, g, b, a);
		LevelEffectCallback.putColor(LevelEffectCallback.putVertex(vertices, x2, y, 1, 0), r, g, b, a);
		LevelEffectCallback.putColor(LevelEffectCallback.putVertex(vertices, x2, y2, 1, 1), r, g, b, a);
		LevelEffectCallback.putColor(LevelEffectCallback.putVertex(vertices, x, y2, 0, 1), r, g, b, a);
		quadCount++;
	}
}
