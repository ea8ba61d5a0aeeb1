/*
 * Simulates and draws a pool of warm dust motes that rise and sway over visible floor near the
 * camera. Every Mote is preallocated in one array whose first activeCount slots are live. update()
 * spawns into slot activeCount as far as the WeatherSpawnBudget allows, then ages and moves motes.
 * A dead mote is either reborn in place or swapped out when the pool is above targetCount.
 * setIntensity() sets both that target and the brightness input for new motes. draw() rebuilds one
 * direct vertex buffer each frame from the live motes and submits it as a single light-blended
 * batch through SnowScript.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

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
 * Drifting warm dust motes.
 *
 * <p>This class consumes {@code intensity} only as a visual density input.</p>
 */
public class SunDustVisual extends Visual {

	/**
	 * BASE_RATE and MAX_BATCH only configure the spawn budget, and MAX_MOTES caps both the pool
	 * and targetCount.
	 */
	private static final float BASE_RATE = 40f;
	private static final int MAX_MOTES = 120;
	private static final int MAX_BATCH = 2;
	/**
	 * Pixels added around the camera rectangle before a mote counts as off screen.
	 */
	private static final float EDGE_PAD = 30f;

	/**
	 * Each mote emits at most two quads, so 120 motes need at most 240 of the 480 slots; the
	 * buffer takes 480 × 32 floats × 4 bytes = 61440 bytes.
	 */
	private static final int MAX_QUADS = 480;
	private static final int VERTS_PER_QUAD = 4;
	// position, texture coordinate and color per vertex
	private static final int FLOATS_PER_VERT = 8;
	private static final int FLOATS_PER_QUAD =
			VERTS_PER_QUAD * FLOATS_PER_VERT;

	private final Mote[] motes;
	private FloatBuffer vertices;
	private final float[] matrix = new float[16];
	private int quadCount = 0;
	private float intensity = 0.5f;
	/**
	 * Slots 0 to activeCount-1 are live; slots beyond it are parked and reused by the spawn loop
	 * in update().
	 */
	private int activeCount = 0;
	private int targetCount = 0;
	private final WeatherSpawnBudget budget;
	/**
	 * Seconds accumulated in update(), shared by the sway and twinkle sine phases.
	 */
	private float time = 0f;

	public SunDustVisual() {
		super(0, 0, 0, 0);
		this.motes = new Mote[MAX_MOTES];
		this.vertices = BufferUtils2.asFloatBuffer(ByteBuffer
				.allocateDirect(MAX_QUADS * FLOATS_PER_QUAD * 4));
		this.budget = new WeatherSpawnBudget(BASE_RATE, MAX_BATCH);

		// Every slot is initialised, but activeCount stays 0, so none is updated or drawn until
		// the spawn loop takes it.
		for (int i = 0; i < MAX_MOTES; i++) {
			motes[i] = new Mote();
			initMote(motes[i], true);
		}

		setIntensity(intensity);
	}

	@Override
	public Camera camera() {
		// Prefers the main game camera so that the motes' pixel positions line up with the level,
		// and falls back to this visual's own camera.
		Camera main = Camera.main;
		return main != null ? main : super.camera();
	}

	public void setIntensity(float intensity) {
		// Intensity is clamped to 0.1–1.0, so the target before the envelope spans 30 to 120; at
		// 0.5 it is round(70) = 70, and WeatherSpawnBudget.envelope then scales it.
		this.intensity = Math.max(0.1f, Math.min(1.0f, intensity));
		this.targetCount = Math.min(MAX_MOTES, Math.round(this.intensity * 100 + 20));
		targetCount = Math.round(targetCount * WeatherSpawnBudget.envelope(intensity));
	}

	@Override
	public void update() {
		super.update();
		Camera camera;
		Level level;
		float dt = Game.elapsed;
		// A zero or negative frame step skips the whole update, which freezes both age and time.
		if (dt <= 0) {
			return;
		}
		time += dt;
		level = Dungeon.level;
		camera = camera();
		if (level == null || camera == null) {
			return;
		}

		int length = level.length();
		int width = level.width();
		float left = camera.scroll.x - EDGE_PAD;
		float right = camera.scroll.x + camera.width + EDGE_PAD;
		float top = camera.scroll.y - EDGE_PAD;
		float bottom = camera.scroll.y + camera.height + EDGE_PAD;

		// New motes are appended at the end of the live range, so the loop below processes them in
		// the same frame.
		int spawn = budget.take(dt, activeCount, targetCount);
		for (int i = 0; i < spawn; i++) {
			initMote(motes[activeCount], false);
			activeCount++;
		}

		// retire() swaps the last active mote into slot i, so i only advances
		// when the mote in it was kept
		int i = 0;
		while (i < activeCount) {
			Mote mote = motes[i];
			// A slot that initMote left inactive because it found no floor cell is handled like a
			// dead mote.
			if (!mote.active) {
				if (!retire(i)) {
					initMote(mote, false);
					i++;
				}
				continue;
			}

			mote.age += dt;
			// The pixel position maps to a 16-pixel tile. Border tiles are excluded, and the cell
			// must be in the hero's view and accepted by FogCloudVisual.isMistWalkable.
			int cx = (int)(mote.x / 16f);
			int cy = (int)(mote.y / 16f);
			int cell = cx + cy * width;
			boolean valid = cx >= 1 && cy >= 1
					&& cx < width - 1 && cy < level.height() - 1
					&& cell >= 0 && cell < length
					&& level.heroFOV[cell]
					&& FogCloudVisual.isMistWalkable(level, cell);

			boolean dead = !valid
					|| mote.age >= mote.life
					|| mote.x < left || mote.x > right
					|| mote.y < top || mote.y > bottom;
			if (dead) {
				// When the pool is at or below target, the mote is reborn in place instead of
				// being removed, which keeps the population steady.
				if (!retire(i)) {
					initMote(mote, false);
					i++;
				}
				continue;
			}

			// The sine gives a sway between -1.5 and 1.5, which goes with vx and dt into the x
			// step. vy is always negative, so y decreases every frame.
			float sway = (float)Math.sin(time * mote.swaySpeed + mote.phase) * 1.5f;
			mote.x = Interpolation.addMulAdd(mote.vx, sway, dt, mote.x);
			mote.y += mote.vy * dt;
			i++;
		}
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * True once no motes are live.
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
		// The identity model matrix means vertices are given directly in the camera's world
		// pixels.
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
			Mote mote = motes[i];
			if (!mote.active) {
				continue;
			}
			float lifeRatio = mote.age / mote.life;
			// Fade follows half a sine wave over the mote's life: it is 0 at birth and death and 1
			// at mid-life. For example, a ratio of 0.25 gives a fade of about 0.71.
			float fade = (float)Math.sin((lifeRatio * Math.PI));
			if (fade <= 0.01f) {
				continue;
			}
			// Twinkle ranges from 0.56 to 1.0. Motes that are nearly invisible are skipped, so
			// they cost no quads.
			float twinkle = 0.78f + (float)Math.sin(time * mote.twinkleSpeed + mote.phase) * 0.22f;
			float a = mote.maxAlpha * fade * twinkle;
			if (a <= 0.01f) {
				continue;
			}

			// Drawing adds a discoverable-cell check on top of the update bounds, so a mote over
			// an undiscovered cell stays alive but hidden.
			int px = (int)mote.x;
			int py = (int)mote.y;
			int cx = px / 16;
			int cy = py / 16;
			int cell = cx + cy * width;
			if (cx < 1 || cy < 1
					|| cx >= width - 1 || cy >= level.height() - 1
					|| cell < 0 || cell >= level.length()
					|| !level.heroFOV[cell]
					|| !level.discoverable[cell]) {
				continue;
			}

			// The type comes from Random.Int(4). Type 0 is a 1×1 dot, 1 is a 2×1 streak and 2 is a
			// 1×2 streak. Type 3 is a 2×2 halo at 0.7 alpha under a paler 1×1 core.
			if (mote.type == 0) {
				addQuad(px, py, 1.0f, 1.0f, 1.0f, 0.92f, 0.62f, a);
			} else if (mote.type == 1) {
				addQuad(px, py, 2.0f, 1.0f, 1.0f, 0.92f, 0.62f, a);
			} else if (mote.type == 2) {
				addQuad(px, py, 1.0f, 2.0f, 1.0f, 0.92f, 0.62f, a);
			} else {
				addQuad(px, py, 2.0f, 2.0f, 1.0f, 0.92f, 0.62f, a * 0.7f);
				addQuad(px, py, 1.0f, 1.0f, 1.0f, 0.98f, 0.85f, a);
			}
		}

		if (quadCount > 0) {
			// Rewinds the buffer so the draw reads from the first float written.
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

	public static class Mote {
		public float x;
		public float y;
		public float vx;
		public float vy;
		public float age;
		public float life;
		public int type;
		public float maxAlpha;
		public float phase;
		public float swaySpeed;
		public float twinkleSpeed;
		public boolean active = false;
	}

	/**
	 * Places the mote at a random point inset 1 to 15 pixels inside the tile returned by
	 * SunbeamVisual.findVisibleFloorCell, then rolls its motion, life and look. A negative cell
	 * marks the mote inactive. With no level or camera, it returns and leaves the mote as it was.
	 */
	private void initMote(Mote mote, boolean randomAge) {
		Level level = Dungeon.level;
		Camera camera = camera();
		if (level == null || camera == null) {
			return;
		}

		int w = level.width();
		int floor = SunbeamVisual.findVisibleFloorCell(level, camera);
		if (floor >= 0) {
			int cx = floor % w;
			int cy = floor / w;
			mote.x = cx * 16f + Random.Float(1, 15);
			mote.y = cy * 16f + Random.Float(1, 15);
			mote.vx = Random.Float(-1.2f, 1.2f);
			mote.vy = Random.Float(-3.2f, -0.8f);
			mote.life = Random.Float(4.0f, 8.5f);
			// A random age spreads out the fades, so motes initialised together do not pulse in
			// step.
			mote.age = randomAge ? Random.Float(0, mote.life) : 0f;
			mote.type = Random.Int(4);
			mote.maxAlpha = Interpolation.mulAddMul(intensity, 0.55f, 0.6f, Random.Float(0.35f, 0.65f));
			mote.phase = Random.Float(0, 6.28f);
			mote.swaySpeed = Random.Float(1.2f, 2.4f);
			mote.twinkleSpeed = Random.Float(2.5f, 5.0f);
			mote.active = true;
		} else {
			mote.active = false;
		}
	}

	/**
	 * Returns false and changes nothing when the pool is at or under target. Otherwise it shrinks
	 * the live range and swaps slot i with the last live slot.
	 */
	private boolean retire(int i) {
		if (activeCount <= targetCount) {
			return false;
		}
		activeCount--;
		Mote tmp = motes[i];
		motes[i] = motes[activeCount];
		motes[activeCount] = tmp;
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
		// Colour is multiplied by the Visual's rm, gm, bm and am, so tinting this visual affects
		// every quad.
		r *= rm;
		g *= gm;
		b *= bm;
		a *= am;
		// Corners are written in the order (x,y), (x2,y), (x2,y2), (x,y2), with texture
		// coordinates from 0 to 1. The colour is appended after each vertex.
		LevelEffectCallback.putColor(LevelEffectCallback.putVertex(vertices, x, y, 0, 0), r, g, b, a);
		LevelEffectCallback.putColor(LevelEffectCallback.putVertex(vertices, x2, y, 1, 0), r, g, b, a);
		LevelEffectCallback.putColor(LevelEffectCallback.putVertex(vertices, x2, y2, 1, 1), r, g, b, a);
		LevelEffectCallback.putColor(LevelEffectCallback.putVertex(vertices, x, y2, 0, 1), r, g, b, a);
		quadCount++;
	}
}
