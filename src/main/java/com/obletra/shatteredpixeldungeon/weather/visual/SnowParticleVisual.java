package com.obletra.shatteredpixeldungeon.weather.visual;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.TrailScript;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import Easing2.Interpolation;

/**
 * CPU particle visual for snowfall.
 *
 * Core simulation strategy:
 * - particle positions are camera-viewport based
 * - particles leaving the padded viewport are wrapped back into it
 * - zoom changes reuse existing particles by moving them into the new viewport
 *   instead of re-emitting every particle in one frame
 * - only large camera jumps are treated as a hard seek and cause a rebuild
 */
public class SnowParticleVisual extends Visual {

	/**
	 * Snowflake state used by the CPU simulation. draw() derives one textured
	 * quad from it.
	 */
	public static class SnowFlake {
		public float x;
		public float y;
		public float vx;
		public float vy;

		public int pattern;
		public float speed;
		public float baseSize;
		public float renderSize;
		public float rot;
		public float rotSpeed;

		public float left;
		public float lifespan;

		public float phase;
		public float freq;
		public float amp;
	}

	private static final int MAX_PARTICLES = 220;
	// Spawn budget: at most this many new snowflakes per second and per frame.
	private static final float MAX_SPAWN_PER_SECOND = 90f;
	private static final int MAX_SPAWN_PER_FRAME = 4;
	private static final float MAX_DT = 0.10f;

	// Margin around the camera viewport used for spawning and wrapping.
	private static final float BOX_PADDING = 32f;

	// Ignore tiny zoom jitter.
	private static final float ZOOM_EPS = 0.005f;

	// Camera jumps larger than this many viewport sizes rebuild the whole snowfall.
	private static final float TELEPORT_FACTOR = 1.5f;

	// Quad layout:
	// [x, y, u, v, r, g, b, a] * 4 vertices
	private static final int VERTS_PER_SNOWFLAKE = 4;
	private static final int FLOATS_PER_SNOWFLAKE_VERTEX = 8;
	private static final int FLOATS_PER_SNOWFLAKE = VERTS_PER_SNOWFLAKE * FLOATS_PER_SNOWFLAKE_VERTEX;

	private final SnowFlake[] flakes = new SnowFlake[MAX_PARTICLES];
	// CPU-side snowflake payload scratch buffer, reused every frame.
	private final float[] quadData = new float[MAX_PARTICLES * FLOATS_PER_SNOWFLAKE];

	private int liveCount = 0;
	private int targetCount = 0;
	private float intensity = 0.5f;
	private final WeatherSpawnBudget budget = new WeatherSpawnBudget(MAX_SPAWN_PER_SECOND, MAX_SPAWN_PER_FRAME);

	// Last camera and zoom state, so update() can distinguish:
	// - normal continuous motion
	// - zoom -> move snowflakes into the new viewport
	// - camera seek/jump -> rebuild the viewport immediately
	private float prevCamX = Float.NaN;
	private float prevCamY = Float.NaN;
	private float prevViewW = Float.NaN;
	private float prevViewH = Float.NaN;
	private float prevZoom = Float.NaN;
	private float visualZoom = Float.NaN;

	private FloatBuffer vertices;

	/**
	 * Create the visual and prebuild the snowflake pool, scattered across the
	 * current camera viewport.
	 */
	public SnowParticleVisual() {
		// The pool is built before any camera state is known, so these positions are provisional;
		// the first update() scatters live flakes again.
		super(0, 0, 0, 0);

		final int maxVertexes = MAX_PARTICLES * VERTS_PER_SNOWFLAKE;
		// 220 flakes * 4 vertices * 8 floats * 4 bytes = 28160 bytes. The buffer is direct because
		// it is handed to GL as a client-side vertex pointer.
		vertices = BufferUtils2.asFloats(ByteBuffer.allocateDirect(maxVertexes * FLOATS_PER_SNOWFLAKE_VERTEX * 4));

		// Every pool entry exists up front, so spawning never allocates. Only flakes[0..liveCount)
		// are updated and drawn.
		for (int i = 0; i < MAX_PARTICLES; i++) {
			flakes[i] = new SnowFlake();
			initFlake(flakes[i], true);
		}
	}

	/**
	 * Spawn or recycle one snowflake inside the current camera viewport.
	 */
	private void initFlake(SnowFlake flake, boolean anywhere) {
		Camera cam = camera();
		float camX = cam != null ? cam.scroll.x : 0f;
		float camY = cam != null ? cam.scroll.y : 0f;
		float viewW = cam != null ? cam.width : 480f;
		float viewH = cam != null ? cam.height : 320f;

		resetFlakeStats(flake);

		// Fallback viewport of 480x320 applies when there is no camera. With anywhere false, a
		// flake starts 10 to 48 px above the top edge.
		flake.x = Random.Float(-BOX_PADDING, viewW + BOX_PADDING) + camX;
		flake.y = (anywhere ? Random.Float(-BOX_PADDING, viewH + BOX_PADDING) : Random.Float(-48f, -10f)) + camY;

		if (anywhere) {
			// A random remaining life keeps a scattered batch from fading in and out in lockstep.
			flake.left = Random.Float(0.1f, flake.lifespan);
		}
	}

	private void resetFlakeStats(SnowFlake flake) {
		flake.speed = Random.Float(22f, 40f);

		float roughWind = 0.35f + Random.Float(-0.10f, 0.10f);
		// The angle is in radians. At speed 30 and angle 0.35, vx is about 28.2 and vy about 10.3
		// px/s. Positive vy moves down the screen.
		flake.vx = (float) Math.cos(roughWind) * flake.speed;
		flake.vy = (float) Math.sin(roughWind) * flake.speed;

		flake.pattern = Random.Int(16);
		flake.baseSize = Random.Float(0.7f, 1.2f) * 6f;
		flake.renderSize = flake.baseSize;
		flake.rot = Random.Float(0f, 360f);
		flake.rotSpeed = Random.Float(-35f, 35f);

		flake.lifespan = Random.Float(2.5f, 4.0f);
		// Life restarts at full, so t = left/lifespan is 1 and draw() starts the flake fully
		// transparent.
		flake.left = flake.lifespan;

		flake.phase = Random.Float(0f, 6.2831853f);
		flake.freq = Random.Float(1.2f, 2.4f);
		flake.amp = Random.Float(4f, 10f);
	}

	// Remove a particle from the live prefix when the population exceeds the
	// target. Returns whether a retirement happened.
	private boolean retire(int index) {
		// Swap-remove keeps flakes[0..liveCount) contiguous but changes order. The flake moved
		// into index must still be processed by the caller.
		if (liveCount <= targetCount) {
			return false;
		}
		liveCount--;
		SnowFlake tmp = flakes[index];
		flakes[index] = flakes[liveCount];
		flakes[liveCount] = tmp;
		return true;
	}

	private void spawnFlake(SnowFlake flake, float camX, float camY, float viewW, float viewH) {
		resetFlakeStats(flake);
		flake.x = Random.Float(-BOX_PADDING, viewW + BOX_PADDING) + camX;
		flake.y = Random.Float(-BOX_PADDING, viewH + BOX_PADDING) + camY;
	}

	@Override
	public Camera camera() {
		// Positions follow the main camera even if this visual is attached to another camera.
		return Camera.main != null ? Camera.main : super.camera();
	}

	/**
	 * Build one atlas-backed textured quad per live snowflake and draw them.
	 *
	 * Snowflakes outside the level bounds are skipped; those over cells the hero
	 * cannot see are drawn dimmer.
	 */
	@Override
	public void draw() {
		if (!visible) {
			return;
		}

		Camera cam = camera();

		TrailScript shader = TrailScript.get();
		shader.camera(cam);
		// Flake positions are already world pixels, so the model matrix is identity.
		Matrix.setIdentity(matrix);
		shader.uModel.valueM4(matrix);
		// Neutral multiplier and zero offset; tint and alpha are baked into each vertex below.
		shader.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);
		Blending.enable();
		Blending.setNormalMode();

		vertices.clear();
		if (liveCount <= 0) {
			return;
		}

		// Map size in cells; each cell is 16 pixels wide and high.
		final int mapWidth = Dungeon.level != null ? Dungeon.level.width() : 0;
		final int mapHeight = Dungeon.level != null ? Dungeon.level.height() : 0;
		final boolean[] heroFOV = Dungeon.level != null ? Dungeon.level.heroFOV : null;

		int vertexIndex = 0;
		for (int i = 0; i < liveCount; i++) {
			SnowFlake flake = flakes[i];

			// Positions are pixels. With no level (size 0) nothing is culled and every flake
			// counts as outside the hero's view.
			final float cellX = flake.x;
			final float cellY = flake.y;
			if (mapWidth > 0 && mapHeight > 0) {
				if (cellX < 0f || cellX >= (float) (mapWidth * 16))
					continue;
				if (cellY < 0f || cellY >= (float) (mapHeight * 16))
					continue;
			}

			final int cellIndex;

			if (mapWidth > 0 && mapHeight > 0) {
				// After the culling above, x and y are non-negative, so truncation equals floor.
				final int cellXInt = (int) (cellX / 16f);
				final int cellYInt = (int) (cellY / 16f);
				cellIndex = (cellXInt >= 0 && cellXInt < mapWidth && cellYInt >= 0 && cellYInt < mapHeight)
						? cellYInt * mapWidth + cellXInt
						: -1;
			} else {
				cellIndex = -1;
			}
			final boolean isVisibleToHero = heroFOV != null && cellIndex >= 0 && cellIndex < heroFOV.length
					&& heroFOV[cellIndex];

			// Alpha ramps over the first and last 20% of life. For lifespan 3 s: fade in over 0.6
			// s, full for 1.8 s, fade out over 0.6 s.
			float t = flake.left / flake.lifespan;
			float particleAlpha = Math.min(1f, Math.min(t * 5f, (1f - t) * 5f));
			float alpha = particleAlpha * (isVisibleToHero ? 0.85f : 0.50f) * am;
			// Near-invisible flakes cost no quad.
			if (alpha <= 0.02f) {
				continue;
			}

			float rr = rm * 0.94f;
			float gg = gm * 0.98f;
			float bb = bm * 1.00f;

			// Size varies by at most 5% either way.
			float pulse = 1f + 0.05f * (float) Math.sin(flake.phase * 0.8f);
			float half = flake.renderSize * pulse * 0.5f;

			double angle = (float) Math.toRadians(flake.rot);
			float cos = (float) Math.cos(angle);
			float sin = (float) Math.sin(angle);
			float hx = cos * half;
			float hy = sin * half;

			// Corners of the rotated quad.
			float x0 = flake.x - hx + hy;
			float y0 = flake.y - hy - hx;

			float x1 = flake.x + hx + hy;
			float y1 = flake.y + hy - hx;

			float x2 = flake.x + hx - hy;
			float y2 = flake.y + hy + hx;

			float x3 = flake.x - hx - hy;
			float y3 = flake.y - hy + hx;

			SnowFlakeAtlas.UVRect uv = SnowFlakeAtlas.getUV(flake.pattern);
			// vertexIndex counts only emitted vertices, so skipped flakes leave no gaps in
			// quadData.
			int base = vertexIndex * FLOATS_PER_SNOWFLAKE_VERTEX;

			quadData[base++] = x0;
			quadData[base++] = y0;
			quadData[base++] = uv.u0;
			quadData[base++] = uv.v0;
			quadData[base++] = rr;
			quadData[base++] = gg;
			quadData[base++] = bb;
			quadData[base++] = alpha;

			quadData[base++] = x1;
			quadData[base++] = y1;
			quadData[base++] = uv.u1;
			quadData[base++] = uv.v0;
			quadData[base++] = rr;
			quadData[base++] = gg;
			quadData[base++] = bb;
			quadData[base++] = alpha;

			quadData[base++] = x2;
			quadData[base++] = y2;
			quadData[base++] = uv.u1;
			quadData[base++] = uv.v1;
			quadData[base++] = rr;
			quadData[base++] = gg;
			quadData[base++] = bb;
			quadData[base++] = alpha;

			quadData[base++] = x3;
			quadData[base++] = y3;
			quadData[base++] = uv.u0;
			quadData[base++] = uv.v1;
			quadData[base++] = rr;
			quadData[base++] = gg;
			quadData[base++] = bb;
			quadData[base] = alpha;

			vertexIndex += VERTS_PER_SNOWFLAKE;
		}

		final int vertexCount = vertexIndex;
		if (vertexCount <= 0) {
			return;
		}

		Texture texture = SnowFlakeAtlas.getTexture();
		if (texture == null) {
			return;
		}

		// Each snowflake quad owns four vertices.
		texture.bind();
		vertices.clear();
		// Only emitted vertices are copied. This fits because quadData and the buffer both hold
		// MAX_PARTICLES quads.
		vertices.put(quadData, 0, vertexCount * FLOATS_PER_SNOWFLAKE_VERTEX);
		vertices.position(0);
		shader.drawQuadSet(vertices, vertexCount / VERTS_PER_SNOWFLAKE);
	}

	public boolean isDrained() {
		return liveCount <= 0;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Clamp the intensity and derive the target snowflake population from it.
	 */
	public void setIntensity(float value) {
		// Lowering the target does not remove flakes at once. Extra flakes are retired only when
		// their life runs out in update().
		intensity = Math.max(0f, Math.min(1f, value));
		float population = Interpolation.remap(intensity, 0.65f, 0.35f, MAX_PARTICLES);
		targetCount = Math.round(population * WeatherSpawnBudget.envelope(intensity));
	}

	/**
	 * Advance one simulation step for the snowfall particle system.
	 *
	 * The flow is:
	 * 1. read the current camera and decide whether it represents zoom/seek/settle.
	 * 2. move or rebuild snowflakes according to that camera change.
	 * 3. advance the remaining snowflakes and spawn any new ones inside the camera viewport.
	 */
	@Override
	public void update() {
		super.update();

		Camera cam = camera();
		float zoom = cam != null ? cam.zoom : 1f;
		float camX = cam != null ? cam.scroll.x : 0f;
		float camY = cam != null ? cam.scroll.y : 0f;
		float viewW = cam != null ? cam.width : 480f;
		float viewH = cam != null ? cam.height : 320f;

		// Clamp very large frame deltas so the particle motion does not overshoot
		// badly after hitches.
		float dt = Math.min(Game.elapsed, MAX_DT);

		// Initialize the baseline state on the first update so later updates can
		// distinguish continuous camera motion from zoom or seek changes.
		if (Float.isNaN(prevCamX)) {
			prevCamX = camX;
			prevCamY = camY;
			prevViewW = viewW;
			prevViewH = viewH;
			prevZoom = zoom;
			visualZoom = zoom;
			// The constructor may have used the fallback viewport, so live flakes are scattered
			// again around the real camera. Nothing moves this frame.
			for (int i = 0; i < liveCount; i++) {
				initFlake(flakes[i], true);
			}
			return;
		}

		// With viewW 480, a horizontal jump over 720 px counts as a seek.
		boolean seek = Math.abs(camX - prevCamX) > viewW * TELEPORT_FACTOR
				|| Math.abs(camY - prevCamY) > viewH * TELEPORT_FACTOR;
		if (seek) {
			for (int i = 0; i < liveCount; i++) {
				initFlake(flakes[i], true);
			}
			prevCamX = camX;
			prevCamY = camY;
			prevViewW = viewW;
			prevViewH = viewH;
			prevZoom = zoom;
			visualZoom = zoom;
			return;
		}

		// Current viewport rectangle, including the padding.
		float curL = camX - BOX_PADDING;
		float curR = camX + viewW + BOX_PADDING;
		float curT = camY - BOX_PADDING;
		float curB = camY + viewH + BOX_PADDING;
		float curW = curR - curL;
		float curH = curB - curT;

		// Zoom does not trigger a full rebuild; snowflakes are moved into the
		// area the new viewport covers instead.
		if (!Float.isNaN(prevZoom) && Math.abs(zoom - prevZoom) > ZOOM_EPS) {
			float prevL = prevCamX - BOX_PADDING;
			float prevR = prevCamX + prevViewW + BOX_PADDING;
			float prevT = prevCamY - BOX_PADDING;
			float prevB = prevCamY + prevViewH + BOX_PADDING;
			float prevWorldW = Math.max(1f, prevR - prevL);
			float prevWorldH = Math.max(1f, prevB - prevT);
			float newWorldW = Math.max(1f, curW);
			float newWorldH = Math.max(1f, curH);
			float prevZoomArea = prevWorldW * prevWorldH;
			float newZoomArea = newWorldW * newWorldH;

			if (zoom < prevZoom - ZOOM_EPS) {
				// Zooming out reveals a ring around the previous viewport. Snowflakes
				// inside the old viewport stay with a chance of old area / new area;
				// the others move into the ring, which is sampled band by band,
				// weighted by band area.
				float retireChance = Math.min(1f, prevZoomArea / newZoomArea);
				float leftBand = Math.max(0f, prevL - curL);
				float rightBand = Math.max(0f, curR - prevR);
				float topBand = Math.max(0f, prevT - curT);
				float bottomBand = Math.max(0f, curB - prevB);
				// Side bands span the full new height and top/bottom bands only the old width, so
				// corners are not counted twice.
				float leftArea = leftBand * newWorldH;
				float rightArea = rightBand * newWorldH;
				float topArea = topBand * prevWorldW;
				float bottomArea = bottomBand * prevWorldW;
				float ringArea = leftArea + rightArea + topArea + bottomArea;

				if (ringArea > 0f) {
					// The whole pool is visited, so spare entries move too. spawnFlake()
					// overwrites their position later.
					for (SnowFlake flake : flakes) {
						if (!(flake.x >= prevL && flake.x <= prevR && flake.y >= prevT && flake.y <= prevB)) {
							continue;
						}
						// A flake moves with chance 1 - retireChance. Example: old padded area
						// 544x384, new 704x496 gives a ratio of about 0.6, so about 40% move.
						if (!(Random.Float() > retireChance)) {
							continue;
						}

						float ringPick = Random.Float(0f, ringArea);
						if (ringPick < leftArea) {
							flake.x = curL + Random.Float(0f, leftBand);
							flake.y = curT + Random.Float(0f, newWorldH);
						} else if (ringPick < leftArea + rightArea) {
							flake.x = prevR + Random.Float(0f, rightBand);
							flake.y = curT + Random.Float(0f, newWorldH);
						} else if (ringPick < leftArea + rightArea + topArea) {
							flake.x = prevL + Random.Float(0f, prevWorldW);
							flake.y = curT + Random.Float(0f, topBand);
						} else {
							flake.x = prevL + Random.Float(0f, prevWorldW);
							flake.y = prevB + Random.Float(0f, bottomBand);
						}

						flake.left = Random.Float(0.1f, flake.lifespan);
					}
				}
			} else if (zoom > prevZoom + ZOOM_EPS) {
				// Zooming in moves only the snowflakes outside the current viewport.
				for (SnowFlake flake : flakes) {
					// Bounds are half-open, matching the wrap checks below.
					if (flake.x < curL || flake.x >= curR || flake.y < curT || flake.y >= curB) {
						flake.x = curL + Random.Float(0f, curW);
						flake.y = curT + Random.Float(0f, curH);
						flake.left = Random.Float(0.1f, flake.lifespan);
					}
				}
			}
		}

		if (Float.isNaN(visualZoom)) {
			visualZoom = zoom;
		}
		visualZoom = Interpolation.smooth(1f, (float) Math.exp(-10f * dt), zoom - visualZoom, visualZoom);
		// zoomScale is 1 once visualZoom equals zoom. The 0.001 floor avoids division by zero.
		float zoomScale = visualZoom / Math.max(0.001f, zoom);
		// Frame-rate independent: dt = 1/60 gives about 0.18, and dt 0 gives 0.
		float sizeBlend = 1f - (float) Math.exp(-12f * dt);
		for (SnowFlake flake : flakes) {
			float targetSize = flake.baseSize * zoomScale;
			flake.renderSize = Interpolation.smooth(targetSize, flake.renderSize, sizeBlend, flake.renderSize);
		}

		// take() must never return more than MAX_PARTICLES - liveCount, or flakes[liveCount++]
		// runs past the pool.
		int spawnCount = budget.take(dt, liveCount, targetCount);
		for (int i = 0; i < spawnCount; i++) {
			spawnFlake(flakes[liveCount++], camX, camY, viewW, viewH);
		}

		for (int i = 0; i < liveCount; i++) {
			SnowFlake flake = flakes[i];
			flake.left -= dt;
			// Expired flakes above the target are retired. The rest restart their life in place.
			// i-- revisits the flake swapped into slot i.
			if (flake.left <= 0f) {
				if (retire(i)) {
					i--;
				} else {
					resetFlakeStats(flake);
				}
				continue;
			}

			flake.phase += flake.freq * dt;
			float swayX = (float) Math.sin(flake.phase) * flake.amp;

			flake.x = Interpolation.integrate(flake.vx, swayX, dt, flake.x);
			flake.y = flake.vy * dt + flake.y;
			flake.rot += flake.rotSpeed * dt;

			// Vertical wrap shifts by one padded height, picks a new x and restarts life, so the
			// flake fades in again. Horizontal wrap keeps life and only picks a new y.
			if (flake.y >= curB) {
				flake.y -= curH;
				flake.x = camX + Random.Float(-BOX_PADDING, viewW + BOX_PADDING);
				resetFlakeStats(flake);
			} else if (flake.y < curT) {
				flake.y += curH;
				flake.x = camX + Random.Float(-BOX_PADDING, viewW + BOX_PADDING);
				resetFlakeStats(flake);
			}
			if (flake.x >= curR) {
				flake.x -= curW;
				flake.y = camY + Random.Float(-BOX_PADDING, viewH + BOX_PADDING);
			} else if (flake.x < curL) {
				flake.x += curW;
				flake.y = camY + Random.Float(-BOX_PADDING, viewH + BOX_PADDING);
			}
		}

		// visualZoom is not reset here; it keeps converging toward zoom.
		prevCamX = camX;
		prevCamY = camY;
		prevViewW = viewW;
		prevViewH = viewH;
		prevZoom = zoom;
	}
}
