/*
 * Simulates and draws short-lived rain impacts inside the camera view. update() ages a fixed pool
 * of Ripple records, moves their bounce droplets under gravity, and spawns new impacts at random
 * visible cells at a rate set by setIntensity(). draw() turns each live ripple into a few
 * one-pixel quads whose pattern widens as it ages, then submits them in one batch through
 * SnowScript. Both spawning and drawing skip cells outside the hero's field of view. Ripples are
 * allocated once in the constructor and their slots are reused.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Local rain impact visual (ripples + small splashes).
 */
public class RainRippleVisual extends Visual {

	/**
	 * World pixels per level cell. World positions are divided by it to find a cell index, and
	 * draw() pads its cull rectangle by half of it.
	 */
	private static final float CELL = 16f;

	// Spawn controls (visual-only)
	private static final float SPAWN_PER_SECOND_BASE = 230f;
	/**
	 * Caps spawns per update so that a long frame cannot flood the pool. The leftover timer is
	 * also clamped, so any excess backlog is dropped rather than paid out later.
	 */
	private static final int MAX_SPAWN_PER_FRAME = 12;
	private static final int MAX_RIPPLES = 160;
	/**
	 * Upper bound on pixel quads per draw. quadData holds 32 floats per quad (4 vertices of 8
	 * floats), and addPixelQuad ignores quads past this count.
	 */
	private static final int MAX_QUADS = 1600;
	/**
	 * Acceleration in pixels per second squared added to droplet vertical speed. Positive y points
	 * down, so an upward launch (negative vy) slows, peaks and falls.
	 */
	private static final float BOUNCE_GRAVITY = 140f;

	/**
	 * One pooled impact. active marks a slot in use, and age runs from zero to life seconds.
	 * bounceCount (0 to 2) says which of the bounce1/bounce2 droplet positions and velocities are
	 * live.
	 */
	public static class Ripple {
		public boolean active = false;
		public float age = 0f;
		public float life = 0.28f;
		public float x, y;
		public float maxRadius = 3.2f;
		public boolean isWater = false;
		public int bounceCount = 0;
		public float bounce1X, bounce1Y, bounce1Vx, bounce1Vy;
		public float bounce2X, bounce2Y, bounce2Vx, bounce2Vy;
	}

	private final Ripple[] ripples = new Ripple[MAX_RIPPLES];
	private int quadCount = 0;
	private int nextRippleIndex = 0;
	/**
	 * Shaping intensity, floored at 0.1, used for ripple size and bounce odds. The spawn rate uses
	 * rawIntensity instead, so spawning can reach zero.
	 */
	private float intensity = 0.5f;
	private final float[] quadData = new float[MAX_QUADS * 32];
	private float spawnTimer = 0f;
	private float rawIntensity = 0.5f;
	private final float[] matrix = new float[16];
	/**
	 * Direct buffer sized in bytes for MAX_QUADS quads of 32 four-byte floats. It is passed with
	 * quadData when a batch is drawn.
	 */
	private FloatBuffer vertexBuffer = BufferUtils2.toFloatBuffer(
			ByteBuffer.allocateDirect(MAX_QUADS * 32 * 4));

	public RainRippleVisual() {
		super(0, 0, 0, 0);
		for (int i = 0; i < MAX_RIPPLES; i++) ripples[i] = new Ripple();
	}

	@Override
	public Camera camera() {
		// Uses the main game camera when one exists, so ripples follow the same world scroll as
		// the level.
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public void destroy() {
		super.destroy();
		vertexBuffer = null;
		quadCount = 0;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Appends one 1x1 pixel quad at (x, y), tinted by this Visual's rm/gm/bm/am multipliers; calls
	 * past MAX_QUADS are silently dropped. Quad k occupies quadData[k*32 .. k*32+31], with corners
	 * in the order top-left, top-right, bottom-right, bottom-left.
	 */
	private void addPixelQuad(float x, float y, float r, float g, float b, float a) {
		if (quadCount >= MAX_QUADS) return;
		float x2 = x + 1f;
		float y2 = y + 1f;
		r *= rm; g *= gm; b *= bm; a *= am;
		int off = quadCount * 32;
		// SnowScript vertex layout: [x, y, u, v] + [r, g, b, a] per vertex, 4 verts per quad.
		quadData[off] = x;     quadData[off + 1] = y;     quadData[off + 2] = 0f; quadData[off + 3] = 0f;
		quadData[off + 4] = r; quadData[off + 5] = g;     quadData[off + 6] = b;  quadData[off + 7] = a;

		quadData[off + 8] = x2; quadData[off + 9] = y;     quadData[off + 10] = 1f; quadData[off + 11] = 0f;
		quadData[off + 12] = r; quadData[off + 13] = g;    quadData[off + 14] = b;  quadData[off + 15] = a;

		quadData[off + 16] = x2; quadData[off + 17] = y2;  quadData[off + 18] = 1f; quadData[off + 19] = 1f;
		quadData[off + 20] = r; quadData[off + 21] = g;    quadData[off + 22] = b;  quadData[off + 23] = a;

		quadData[off + 24] = x; quadData[off + 25] = y2;   quadData[off + 26] = 0f; quadData[off + 27] = 1f;
		quadData[off + 28] = r; quadData[off + 29] = g;    quadData[off + 30] = b;  quadData[off + 31] = a;
		quadCount++;
	}

	/**
	 * Out-of-range input is clamped. For example, 0.05 gives rawIntensity 0.05 (spawning still on)
	 * but intensity 0.1, while 0 or less stops spawning entirely.
	 */
	public void setIntensity(float intensity01) {
		float c = Math.max(0f, Math.min(1f, intensity01));
		rawIntensity = c;
		// Keep a small floor on the intensity used to shape ripples.
		this.intensity = Math.max(0.1f, Math.min(1f, intensity01));
	}

	/**
	 * Claims the first inactive slot, scanning round-robin from nextRippleIndex so that recently
	 * freed slots are not reused at once. When all MAX_RIPPLES slots are active, the drop is lost.
	 */
	private void spawnRipple(float x, float y, boolean isWater) {
		for (int tries = 0; tries < MAX_RIPPLES; tries++) {
			int idx = (nextRippleIndex + tries) % MAX_RIPPLES;
			Ripple r = ripples[idx];
			if (r.active) continue;

			nextRippleIndex = (idx + 1) % MAX_RIPPLES;
			r.active = true;
			// Truncating to whole pixels keeps the one-pixel quads on the pixel grid.
			r.x = (int) x;
			r.y = (int) y;
			r.age = 0f;
			r.isWater = isWater;
			r.life = Random.Float(0.20f, 0.30f);
			r.maxRadius = Random.Float(2.2f, 2.2f + intensity * 2.2f);
			if (isWater) {
				// Water bounces once with probability 0.06 + 0.16 × intensity (e.g. 0.14 at
				// intensity 0.5), and never twice.
				if (Random.Float() < (0.06f + intensity * 0.16f)) r.bounceCount = 1;
				else r.bounceCount = 0;
			} else {
				// Normal ground: 0, 1 or 2 bounces.
				float chance = Random.Float();
				// At intensity 1, a roll below 0.55 gives two bounces, 0.55 to 0.9 gives one, and
				// the rest give none. Below intensity 0.65, two bounces are impossible.
				if (intensity >= 0.65f && chance < 0.55f) r.bounceCount = 2;
				else if (chance < (0.25f + intensity * 0.65f)) r.bounceCount = 1;
				else r.bounceCount = 0;
			}

			// Droplets start at the impact point with random sideways and vertical launch speeds.
			if (r.bounceCount >= 1) {
				r.bounce1X = r.x; r.bounce1Y = r.y;
				r.bounce1Vx = Random.Float(-18f, 18f);
				r.bounce1Vy = Random.Float(-28f, -52f);
			}
			if (r.bounceCount >= 2) {
				r.bounce2X = r.x; r.bounce2Y = r.y;
				r.bounce2Vx = Random.Float(-26f, 26f);
				r.bounce2Vy = Random.Float(-34f, -62f);
			}
			return;
		}
	}

	/**
	 * Ages every live ripple and advances its droplets before spawning anything new. Aging
	 * continues even when spawning is off, so existing ripples finish their lives.
	 */
	@Override
	public void update() {
		super.update();
		float dt = Game.elapsed;
		if (dt <= 0f) return;
		Level level = Dungeon.level;
		if (level == null) return;

		for (int i = 0; i < ripples.length; i++) {
			Ripple r = ripples[i];
			if (!r.active) continue;
			r.age += dt;
			// A ripple expires once its age reaches life, which frees its slot for spawnRipple.
			if (r.age >= r.life) r.active = false;
			else {
				if (r.bounceCount >= 1) {
					r.bounce1Vy += BOUNCE_GRAVITY * dt;
					r.bounce1X += r.bounce1Vx * dt;
					r.bounce1Y += r.bounce1Vy * dt;
				}
				if (r.bounceCount >= 2) {
					r.bounce2Vy += BOUNCE_GRAVITY * dt;
					r.bounce2X += r.bounce2Vx * dt;
					r.bounce2Y += r.bounce2Vy * dt;
				}
			}
		}

		// Near-zero rain stops spawning and resets the timer, so a later rise does not release a
		// saved burst.
		if (rawIntensity <= 0.02f) {
			spawnTimer = 0f;
			return;
		}

		// The rate grows faster than linearly: 230 per second at full intensity, and about 68 at
		// 0.5.
		float spawnCount = SPAWN_PER_SECOND_BASE * (float) Math.pow(rawIntensity, 1.75f);
		spawnTimer += dt;
		float spawnInterval = 1f / spawnCount;
		Camera cam = camera();
		if (cam == null) return;

		int width = level.width();
		int height = level.height();
		// At intensity 1 the interval is about 0.00435 s, so a 0.05 s frame yields 11 spawns. A
		// 0.1 s frame would give 22 but is capped at 12.
		int toSpawn = Math.min(MAX_SPAWN_PER_FRAME, (int) (spawnTimer / spawnInterval));
		if (toSpawn <= 0) return;
		// Keeps the fractional remainder, but never more than one interval of credit.
		spawnTimer = Math.min(spawnTimer - (toSpawn * spawnInterval), spawnInterval);
		boolean[] ground = WeatherSurfaces.groundUnderMask(level);

		for (int i = 0; i < toSpawn; i++) {
			// Each drop gets up to three random screen points. If every attempt lands on a
			// rejected cell, the drop is skipped.
			for (int attempt = 0; attempt < 3; attempt++) {
				float wx = cam.scroll.x + Random.Float(cam.width);
				float wy = cam.scroll.y + Random.Float(cam.height);
				// Converts the world pixel position to a level cell; points off the level are
				// rejected just below.
				int cx = (int) (wx / CELL);
				int cy = (int) (wy / CELL);
				if (cx < 0 || cx >= width || cy < 0 || cy >= height) continue;
				int idx = cx + cy * width;

				// Keep splashes/ripples local to what the hero can currently see.
				// Do not allow hidden-memory cells to emit weather interactions.
				if (level.heroFOV != null && !level.heroFOV[idx]) continue;

				int terrain = level.map[idx];
				// terrain id 29 is water
				boolean isWater = terrain == 29 ||
						(level.water != null && level.water[idx]);
				// A cell is eligible if it is water, has terrain flag bit 1 set, or is marked in
				// the groundUnderMask result.
				boolean isReal = isWater;
				if (!isReal && terrain < Terrain.flags.length) {
					isReal = (Terrain.flags[terrain] & 1) != 0;
				}
				if (!isReal && ground != null && idx < ground.length && ground[idx]) isReal = true;
				if (!isReal) continue;
				// Explicit terrain exclusions: no spawn on terrain ids 0 and 4.
				if (terrain == 0 || terrain == 4) continue;
				spawnRipple(wx, wy, isWater);
				break;
			}
		}
	}

	/**
	 * Rebuilds the whole quad batch from live ripples every frame and submits it in one call.
	 * Nothing is drawn when no quads result.
	 */
	@Override
	public void draw() {
		if (!visible) return;
		Camera cam = camera();
		if (cam == null) return;

		Level level = Dungeon.level;
		SnowScript script = SnowScript.get();
		script.camera(cam);

		// Uses an identity model matrix, so ripple positions are used as-is in world pixels under
		// the camera set above.
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);
		Blending.enable();
		Blending.setNormalMode();

		vertexBuffer.clear();
		quadCount = 0;

		// The cull rectangle is the camera view padded by half a cell on each side, in world
		// pixels.
		float left = cam.scroll.x - (CELL / 2f);
		float right = cam.scroll.x + cam.width + (CELL / 2f);
		float top = cam.scroll.y - (CELL / 2f);
		float bottom = cam.scroll.y + cam.height + (CELL / 2f);
		int levelWidth = level != null ? level.width() : 0;
		int levelLength = level != null ? level.length() : 0;

		for (int i = 0; i < ripples.length; i++) {
			Ripple r = ripples[i];
			if (!r.active) continue;
			if (r.x < left || r.x > right || r.y < top || r.y > bottom) continue;

			// FOV gate: skip ripples in level cells the hero cannot currently see.
			if (level != null && level.heroFOV != null && levelWidth > 0) {
				int rx = (int)(r.x / CELL);
				int ry = (int)(r.y / CELL);
				int idx = rx + ry * levelWidth;
				// The bounds check skips the FOV lookup for ripples whose cell index falls outside
				// the map.
				if (idx >= 0 && idx < levelLength && !level.heroFOV[idx]) continue;
			}

			// u runs from 0 to 1 over the ripple's life, and fade and strength fall linearly with
			// it. Quads are skipped once strength is 0.02 or less, which is roughly the last 3% of
			// life.
			float u = r.age / r.life;
			float fade = 1f - u;
			float strength = fade * 0.70f;
			if (strength <= 0.02f) continue;

			// small local impact: center plus brief spread, no large shell ring.
			float rad = u * r.maxRadius;
			if (rad < 1.1f) {
				// center brightening
				addPixelQuad(r.x, r.y, 0.92f, 0.96f, 1f, Math.min(1f, fade * 0.95f));
				addPixelQuad(r.x - 1f, r.y, 0.76f, 0.88f, 0.96f, strength * 0.75f);
				addPixelQuad(r.x + 1f, r.y, 0.76f, 0.88f, 0.96f, strength * 0.75f);
				addPixelQuad(r.x, r.y - 1f, 0.76f, 0.88f, 0.96f, strength * 0.75f);
				addPixelQuad(r.x, r.y + 1f, 0.76f, 0.88f, 0.96f, strength * 0.75f);
			} else if (rad < 2.2f) {
				// short cross spread
				addPixelQuad(r.x - 2f, r.y, 0.76f, 0.88f, 0.96f, strength);
				addPixelQuad(r.x + 2f, r.y, 0.76f, 0.88f, 0.96f, strength);
				addPixelQuad(r.x, r.y - 2f, 0.76f, 0.88f, 0.96f, strength);
				addPixelQuad(r.x, r.y + 2f, 0.76f, 0.88f, 0.96f, strength);
				addPixelQuad(r.x - 1f, r.y - 1f, 0.76f, 0.88f, 0.96f, strength * 0.85f);
				addPixelQuad(r.x + 1f, r.y - 1f, 0.76f, 0.88f, 0.96f, strength * 0.85f);
				addPixelQuad(r.x - 1f, r.y + 1f, 0.76f, 0.88f, 0.96f, strength * 0.85f);
				addPixelQuad(r.x + 1f, r.y + 1f, 0.76f, 0.88f, 0.96f, strength * 0.85f);
			} else if (rad < 3.3f) {
				// denser local splash
				addPixelQuad(r.x - 3f, r.y, 0.76f, 0.88f, 0.96f, strength);
				addPixelQuad(r.x + 3f, r.y, 0.76f, 0.88f, 0.96f, strength);
				addPixelQuad(r.x, r.y - 3f, 0.76f, 0.88f, 0.96f, strength);
				addPixelQuad(r.x, r.y + 3f, 0.76f, 0.88f, 0.96f, strength);
				addPixelQuad(r.x - 2f, r.y - 1f, 0.76f, 0.88f, 0.96f, strength * 0.75f);
				addPixelQuad(r.x + 2f, r.y - 1f, 0.76f, 0.88f, 0.96f, strength * 0.75f);
				addPixelQuad(r.x - 2f, r.y + 1f, 0.76f, 0.88f, 0.96f, strength * 0.75f);
				addPixelQuad(r.x + 2f, r.y + 1f, 0.76f, 0.88f, 0.96f, strength * 0.75f);
				addPixelQuad(r.x - 1f, r.y - 2f, 0.76f, 0.88f, 0.96f, strength * 0.75f);
				addPixelQuad(r.x + 1f, r.y - 2f, 0.76f, 0.88f, 0.96f, strength * 0.75f);
				addPixelQuad(r.x - 1f, r.y + 2f, 0.76f, 0.88f, 0.96f, strength * 0.75f);
				addPixelQuad(r.x + 1f, r.y + 2f, 0.76f, 0.88f, 0.96f, strength * 0.75f);
			} else {
				// widest, fainter spread
				addPixelQuad(r.x - 4f, r.y, 0.76f, 0.88f, 0.96f, strength * 0.65f);
				addPixelQuad(r.x + 4f, r.y, 0.76f, 0.88f, 0.96f, strength * 0.65f);
				addPixelQuad(r.x, r.y - 4f, 0.76f, 0.88f, 0.96f, strength * 0.65f);
				addPixelQuad(r.x, r.y + 4f, 0.76f, 0.88f, 0.96f, strength * 0.65f);
				addPixelQuad(r.x - 3f, r.y - 1f, 0.76f, 0.88f, 0.96f, strength * 0.55f);
				addPixelQuad(r.x + 3f, r.y - 1f, 0.76f, 0.88f, 0.96f, strength * 0.55f);
				addPixelQuad(r.x - 3f, r.y + 1f, 0.76f, 0.88f, 0.96f, strength * 0.55f);
				addPixelQuad(r.x + 3f, r.y + 1f, 0.76f, 0.88f, 0.96f, strength * 0.55f);
				addPixelQuad(r.x - 1f, r.y - 3f, 0.76f, 0.88f, 0.96f, strength * 0.55f);
				addPixelQuad(r.x + 1f, r.y - 3f, 0.76f, 0.88f, 0.96f, strength * 0.55f);
				addPixelQuad(r.x - 1f, r.y + 3f, 0.76f, 0.88f, 0.96f, strength * 0.55f);
				addPixelQuad(r.x + 1f, r.y + 3f, 0.76f, 0.88f, 0.96f, strength * 0.55f);
			}

			// Droplet positions are truncated to whole pixels for drawing, while their float
			// positions keep integrating in update().
			if (r.bounceCount >= 1) {
				// Secondary bounce droplet.
				addPixelQuad((int) r.bounce1X, (int) r.bounce1Y, 0.90f, 0.95f, 1f, fade * 0.95f);
			}
			if (r.bounceCount >= 2) {
				// Tertiary bounce droplet.
				addPixelQuad((int) r.bounce2X, (int) r.bounce2Y, 0.88f, 0.94f, 1f, fade * 0.9f);
			}
		}

		// quadCount was reset above, so this count covers only this frame's quads.
		if (quadCount > 0) {
			script.drawQuadSet(quadData, vertexBuffer, quadCount);
		}
	}
}
