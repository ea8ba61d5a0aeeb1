/*
 * Draws short-lived, warm shafts of light that slant down onto floor tiles the hero can currently
 * see. update() spawns beams through a spawn budget, ages them, and recycles any that expire,
 * leave the camera view or land outside the hero's view. draw() rebuilds one vertex batch every
 * frame and sends it in a single call under light blending. Each beam is a tapered grid of
 * gradient quads plus a small elliptical glow near its lower end. The beams array is shared state:
 * slots below activeCount are live, and retire() keeps that prefix packed by swapping.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class SunbeamVisual extends Visual {

	private static final int MAX_QUADS = 2048;
	private static final int MAX_BEAMS = 12;
	private static final int TAPER_SEGMENTS = 8;
	private static final int CROSS_SEGMENTS = 6;
	private static final float SUN_DIR_DEG = 52f;

	/**
	 * Shared scratch list for the fallback scan in findVisibleFloorCell; it caps how many
	 * candidate cells one call can collect at 64.
	 */
	private static final int[] SCAN_CANDIDATES = new int[64];

	/**
	 * One light shaft. The origin is the upper end and the target is the lit spot, so target =
	 * origin + dir * length. perp is dir turned 90 degrees and spans the width. age runs from 0 to
	 * life.
	 */
	public static class Beam {
		public float targetX;
		public float targetY;
		public float dirX;
		public float dirY;
		public float perpX;
		public float perpY;
		public float length;
		public float topWidth;
		public float bottomWidth;
		public float age;
		public float life;
		public float maxAlpha;
		public float shimmerSpeed;
		public float phase;
		public float originX;
		public float originY;
		public boolean active = false;
	}

	/**
	 * Slots [0, activeCount) are the live beams and the rest are spare. Spawning takes the slot at
	 * activeCount, and retiring swaps a slot out past it.
	 */
	private final Beam[] beams = new Beam[MAX_BEAMS];
	private int activeCount = 0;
	/**
	 * Desired number of live beams, set by setIntensity. retire() never lets activeCount fall
	 * below it.
	 */
	private int targetCount = 0;

	private final WeatherSpawnBudget budget =
			new WeatherSpawnBudget(3f, 1);

	private float time = 0f;

	private int quadCount = 0;
	private final float[] matrix = new float[16];
	/** Current intensity tier in [0.1, 1]; scales beam maxAlpha. */
	private float intensity = 0.5f;

	/**
	 * Room for MAX_QUADS quads of 4 vertices each, 8 floats per vertex. That is 2048 * 4 * 8 * 4 =
	 * 262144 bytes.
	 */
	private FloatBuffer vertices;

	public SunbeamVisual() {
		super(0, 0, 0, 0);
		// 4 vertices per quad, 8 floats per vertex, 4 bytes per float
		vertices = BufferUtils2.toFloatBuffer(
				ByteBuffer.allocateDirect(MAX_QUADS * 4 * 8 * 4));
		// Fills every slot up front so no spare slot is ever null when update() spawns into it.
		for (int i = 0; i < MAX_BEAMS; i++) {
			beams[i] = new Beam();
			initBeam(beams[i], true);
		}
		setIntensity(intensity);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Once the buffer is dropped, draw() returns at its first check.
		vertices = null;
		quadCount = 0;
	}

	@Override
	public com.watabou.noosa.Camera camera() {
		com.watabou.noosa.Camera main = com.watabou.noosa.Camera.main;
		// Beams are placed by dungeon-camera scroll coordinates, so the main camera is preferred
		// when it exists.
		return main != null ? main : super.camera();
	}

	public void setIntensity(float intensity) {
		// Intensity is clamped to [0.1, 1]. The cap grows from round(2.45) = 2 beams at 0.1 to
		// round(6.5) = 7 at 1. The envelope factor then scales the cap down to targetCount.
		this.intensity = Math.max(0.1f, Math.min(1f, intensity));
		int cap = Math.min(MAX_BEAMS, Math.round(2f + this.intensity * 4.5f));
		float fade = WeatherSpawnBudget.envelope(intensity);
		targetCount = Math.round(fade * cap);
	}

	public boolean isDrained() {
		// True once every beam has been retired, for example after targetCount drops to 0 and the
		// beams age out.
		return activeCount <= 0;
	}

	private void addGradQuad(float x0, float y0, float r0, float g0, float b0, float a0,
	                         float x1, float y1, float r1, float g1, float b1, float a1,
	                         float x2, float y2, float r2, float g2, float b2, float a2,
	                         float x3, float y3, float r3, float g3, float b3, float a3) {
		// Quads beyond the buffer's capacity are dropped without notice, so a crowded frame loses
		// its last beams rather than overflowing.
		if (quadCount >= MAX_QUADS) return;

		// Each corner's colour and alpha are multiplied by this Visual's rm/gm/bm/am, so the
		// visual's own tint and alpha apply to every beam.
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x0, y0, 0f, 0f),
				r0 * rm, g0 * gm, b0 * bm, a0 * am);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x1, y1, 1f, 0f),
				r1 * rm, g1 * gm, b1 * bm, a1 * am);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x2, y2, 1f, 1f),
				r2 * rm, g2 * gm, b2 * bm, a2 * am);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x3, y3, 0f, 1f),
				r3 * rm, g3 * gm, b3 * bm, a3 * am);

		quadCount++;
	}

	/**
	 * Returns a cell within 7 tiles of the hero that is in view, passes the mist walkability test,
	 * is not solid, lies at least 2 tiles from the map edge and, when a camera is given, sits on
	 * screen. It returns -1 when there is no level, no field-of-view array, no hero or no match.
	 */
	public static int findVisibleFloorCell(Level level, com.watabou.noosa.Camera cam) {
		if (level == null || level.heroFOV == null) return -1;
		int w = level.width();
		int h = level.height();
		Char hero = Dungeon.hero;
		if (hero == null) return -1;

		int hx = hero.pos % w;
		int hy = hero.pos / w;

		// Up to 32 random guesses are tried first. They are cheap and usually succeed.
		for (int attempt = 0; attempt < 32; attempt++) {
			int x = hx + Random.IntRange(-7, 7);
			int y = hy + Random.IntRange(-7, 7);
			if (x < 2 || x >= w - 2 || y < 2 || y >= h - 2) continue;
			int id = y * w + x;
			if (!level.heroFOV[id]) continue;
			if (!FogCloudVisual.isMistWalkable(level, id)) continue;
			if (level.solid[id]) continue;
			if (cam != null) {
				float px = x * DungeonTilemap.SIZE;
				float py = y * DungeonTilemap.SIZE;
				if (px < cam.scroll.x || px > cam.scroll.x + cam.width) continue;
				if (py < cam.scroll.y || py > cam.scroll.y + cam.height) continue;
			}
			return id;
		}

		// The fallback scans the clamped 15x15 box row by row, keeping at most 64 matches, and
		// picks one of them at random. When more than 64 cells match, only the topmost rows can be
		// chosen.
		int minX = Math.max(2, hx - 7);
		int maxX = Math.min(w - 3, hx + 7);
		int minY = Math.max(2, hy - 7);
		int maxY = Math.min(h - 3, hy + 7);
		int found = 0;
		for (int y = minY; y <= maxY && found < SCAN_CANDIDATES.length; y++) {
			for (int x = minX; x <= maxX && found < SCAN_CANDIDATES.length; x++) {
				int id = y * w + x;
				if (!level.heroFOV[id]) continue;
				if (!FogCloudVisual.isMistWalkable(level, id)) continue;
				if (level.solid[id]) continue;
				if (cam != null) {
					float px = x * DungeonTilemap.SIZE;
					float py = y * DungeonTilemap.SIZE;
					if (px < cam.scroll.x || px > cam.scroll.x + cam.width) continue;
					if (py < cam.scroll.y || py > cam.scroll.y + cam.height) continue;
				}
				SCAN_CANDIDATES[found++] = id;
			}
		}
		if (found > 0) return SCAN_CANDIDATES[Random.Int(found)];
		return -1;
	}

	private void initBeam(Beam b, boolean ageScatter) {
		Level level = Dungeon.level;
		// A beam that cannot be placed is marked inactive. update() then retries or retires it on
		// its next pass.
		if (level == null) { b.active = false; return; }

		com.watabou.noosa.Camera cam = camera();
		if (cam == null) { b.active = false; return; }

		int pad = DungeonTilemap.SIZE;
		int w = level.width();
		int h = level.height();
		int len = level.length();

		int cell = findVisibleFloorCell(level, cam);
		if (cell < 0) { b.active = false; return; }

		int cx = cell % w;
		int cy = cell / w;
		// Jitters the lit spot inside the cell, keeping it 3 px from each tile border.
		b.targetX = cx * pad + Random.Float(3f, pad - 3f);
		b.targetY = cy * pad + Random.Float(3f, pad - 3f);

		// Every beam slants at 52 ± 4 degrees, so all shafts look like they come from one sun.
		float angDeg = Random.Float(SUN_DIR_DEG - 4f, SUN_DIR_DEG + 4f);
		float angRad = (float) Math.toRadians(angDeg);
		b.dirX = (float) Math.cos(angRad);
		b.dirY = (float) Math.sin(angRad);
		b.perpX = -b.dirY;
		b.perpY = b.dirX;

		// The ray walks backwards from the target in 4 px steps. A length of 55 to 95 px gives 13
		// to 23 steps. It stops at the map border band, at undiscoverable cells, at cells the hero
		// has never seen or mapped, or after more than 3 solid samples in a row. The shaft
		// therefore ends where the known map ends.
		float desiredLength = Random.Float(55f, 95f);
		float walked = 0f;
		int steps = (int) (desiredLength / 4f);
		float rayX = b.targetX;
		float rayY = b.targetY;
		int solidRun = 0;
		for (int step = 1; step <= steps; step++) {
			float sx = rayX - b.dirX * step * 4f;
			float sy = rayY - b.dirY * step * 4f;
			if (sx < pad || sy < pad
					|| sx >= w * pad - pad || sy >= h * pad - pad) break;
			int id = (int) (sy / pad) * w + (int) (sx / pad);
			if (id < 0 || id >= len) break;
			if (!level.discoverable[id]) break;
			if (!level.heroFOV[id] && !level.visited[id] && !level.mapped[id]) break;
			if (level.solid[id]) {
				solidRun++;
				if (solidRun > 3) break;
			} else {
				solidRun = 0;
			}
			walked = step * 4f;
		}
		// Beams shorter than 1.75 tiles are rejected rather than drawn as stubs.
		if (walked < pad * 1.75f) { b.active = false; return; }

		b.length = walked;
		b.originX = b.targetX - b.dirX * b.length;
		b.originY = b.targetY - b.dirY * b.length;

		b.topWidth = Random.Float(8f, 14f);
		// The lower end is 2.2 to 2.8 times wider than the top, giving the spreading-cone look.
		b.bottomWidth = b.topWidth * Random.Float(2.2f, 2.8f);
		b.life = Random.Float(7f, 14f);
		// With ageScatter, beams start at a random point in their life, so a batch made together
		// does not fade in together.
		b.age = ageScatter ? Random.Float(0f, b.life) : 0f;
		b.maxAlpha = Easing2.Interpolation.scaleClamped(intensity, 0.45f, 0.65f,
				Random.Float(0.18f, 0.28f));
		b.phase = Random.Float(0f, 6.28f);
		b.shimmerSpeed = Random.Float(0.6f, 1.4f);
		b.active = true;
	}

	/**
	 * Swap-removes slot idx by exchanging it with the last live slot. It refuses, returning false,
	 * while the live count is at or below the target. The caller then reinitialises the beam in
	 * place instead.
	 */
	private boolean retire(int idx) {
		if (activeCount <= targetCount) return false;
		activeCount--;
		Beam swap = beams[idx];
		beams[idx] = beams[activeCount];
		beams[activeCount] = swap;
		return true;
	}

	/**
	 * Per-frame scratch grid of (TAPER_SEGMENTS + 1) x (CROSS_SEGMENTS + 1) = 9 x 7 vertices for
	 * the beam being built. It is reused across beams and frames to avoid allocation.
	 */
	private float vx[][] = new float[TAPER_SEGMENTS + 1][CROSS_SEGMENTS + 1];
	private float vy[][] = new float[TAPER_SEGMENTS + 1][CROSS_SEGMENTS + 1];
	private float va[][] = new float[TAPER_SEGMENTS + 1][CROSS_SEGMENTS + 1];
	private float vr[][] = new float[TAPER_SEGMENTS + 1][CROSS_SEGMENTS + 1];
	private float vg[][] = new float[TAPER_SEGMENTS + 1][CROSS_SEGMENTS + 1];
	private float vb[][] = new float[TAPER_SEGMENTS + 1][CROSS_SEGMENTS + 1];

	@Override
	public boolean isVisible() { return visible; }

	@Override
	public void draw() {
		if (!visible || activeCount <= 0 || vertices == null) return;
		Level level = Dungeon.level;
		if (level == null) return;

		com.watabou.noosa.Camera cam = camera();
		if (cam == null) return;

		int pad = DungeonTilemap.SIZE;
		int w = level.width();
		int h = level.height();
		int len = level.length();
		float mapW = w * (float) pad;
		float mapH = h * (float) pad;

		SnowScript shader = SnowScript.get();
		shader.camera(cam);
		Matrix.setIdentity(matrix);
		shader.uModel.valueM4(matrix);
		shader.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

		Blending.enable();
		Blending.setLightMode();

		vertices.clear();
		quadCount = 0;

		for (int bIdx = 0; bIdx < activeCount; bIdx++) {
			Beam b = beams[bIdx];
			if (!b.active) continue;

			// sin(progress * PI) fades each beam in and out: 0 at birth, 1 at half life, 0 at
			// death.
			float progress = b.age / b.life;
			float fade = (float) Math.sin(progress * Math.PI);
			if (fade <= 0.01f) continue;

			// The shimmer factor stays in [0.76, 1.0]. Each beam's own speed and phase keep
			// neighbours out of step.
			float shimmer = 0.88f + 0.12f * (float) Math.sin(time * b.shimmerSpeed + b.phase);
			float a = b.maxAlpha * fade * shimmer;
			if (a <= 0.005f) continue;

			for (int ti = 0; ti <= TAPER_SEGMENTS; ti++) {
				float tf = ti / (float) TAPER_SEGMENTS;
				// The taper is 0 at both ends and 1 at the middle. For example, tf = 0.25 gives
				// sin(PI/4)^0.85 ≈ 0.74.
				float taper = (float) Math.pow(Math.sin(tf * Math.PI), 0.85);

				float cx = Easing2.Interpolation.pointAlong(b.length, tf, b.dirX, b.originX);
				float cy = Easing2.Interpolation.pointAlong(b.length, tf, b.dirY, b.originY);
				float halfWidth = b.topWidth + (b.bottomWidth - b.topWidth) * tf;
				halfWidth *= 0.5f;

				int rowBase = ti;
				for (int ci = 0; ci <= CROSS_SEGMENTS; ci++) {
					float cf = Easing2.Interpolation.mapRange(ci, CROSS_SEGMENTS, 2f, -1f);
					// cosSq is 1 where cf is 0 and falls to 0 at cf = ±1. Alpha therefore peaks
					// along the centre line and reaches zero at the sides.
					float cosine = (float) Math.cos(cf * Math.PI * 0.5f);
					float cosSq = cosine * cosine;

					float px = cx + b.perpX * (cf * halfWidth);
					float py = cy + b.perpY * (cf * halfWidth);
					vx[rowBase][ci] = px;
					vy[rowBase][ci] = py;

					// Vertices within 4 px of the map edge are made fully transparent.
					if (px <= 4 || py <= 4 || px >= mapW - 4 || py >= mapH - 4) {
						va[rowBase][ci] = 0f;
						continue;
					}

					float alph = a * taper * cosSq;

					float edgePx = Math.min(Math.min(px, py), Math.min(mapW - px, mapH - py));
					// Within 24 px of the map edge, alpha falls off linearly. For example, a
					// vertex 12 px from the edge gets half its alpha.
					if (edgePx < 24f) alph *= edgePx / 24f;

					int cell = (int) (py / pad) * w + (int) (px / pad);
					if (cell < 0 || cell >= len
							|| !level.discoverable[cell]
							|| (!level.heroFOV[cell]
									&& !level.visited[cell]
									&& !level.mapped[cell])) {
						va[rowBase][ci] = 0f;
						continue;
					}

					// Checks the four orthogonal neighbours. The cellX and cellY bounds stop the
					// index from wrapping to the adjacent row or leaving the array.
					if (!level.heroFOV[cell]) {
						int cellX = (int) (px / pad);
						int cellY = (int) (py / pad);
						boolean adjacentPaint =
								(cellX > 0 && level.heroFOV[cell - 1])
								|| (cellX < w - 1 && level.heroFOV[cell + 1])
								|| (cellY > 0 && level.heroFOV[cell - w])
								|| (cellY < h - 1 && level.heroFOV[cell + w]);
						// remembered cells only glow faintly next to visible ones
						alph = adjacentPaint ? alph * 0.35f : 0f;
					}

					va[rowBase][ci] = alph;

					vr[rowBase][ci] = 1f;
					// Red stays at 1, while green and blue rise toward the centre line. The core
					// is near-white and the sides are warmer.
					vg[rowBase][ci] = 0.88f + 0.10f * cosSq;
					vb[rowBase][ci] = 0.65f + 0.22f * cosSq;
				}
			}

			// Each cell of the vertex grid becomes one quad, corners in order (ti,ci), (ti,ci+1),
			// (ti+1,ci+1), (ti+1,ci). Quads whose four corners are all near zero are skipped to
			// save buffer space.
			for (int ti = 0; ti < TAPER_SEGMENTS; ti++) {
				for (int ci = 0; ci < CROSS_SEGMENTS; ci++) {
					float a00 = va[ti][ci],   a10 = va[ti][ci+1];
					float a01 = va[ti+1][ci], a11 = va[ti+1][ci+1];

					if (a00 <= 0.002f && a10 <= 0.002f
							&& a01 <= 0.002f && a11 <= 0.002f) continue;

					addGradQuad(
						vx[ti][ci],   vy[ti][ci],   vr[ti][ci],   vg[ti][ci],   vb[ti][ci],   a00,
						vx[ti][ci+1], vy[ti][ci+1], vr[ti][ci+1], vg[ti][ci+1], vb[ti][ci+1], a10,
						vx[ti+1][ci+1], vy[ti+1][ci+1], vr[ti+1][ci+1], vg[ti+1][ci+1], vb[ti+1][ci+1], a11,
						vx[ti+1][ci], vy[ti+1][ci], vr[ti+1][ci], vg[ti+1][ci], vb[ti+1][ci], a01
					);
				}
			}

			// The glow sits 95% of the way from the origin toward the target, slightly short of
			// the lit spot. It is drawn only if that point is in view, not solid and 8 px inside
			// the map.
			float hx = Easing2.Interpolation.pointAlong(b.length, 0.95f, b.dirX, b.originX);
			float hy = Easing2.Interpolation.pointAlong(b.length, 0.95f, b.dirY, b.originY);

			int hc = (int) (hy / pad) * w + (int) (hx / pad);
			if (hc >= 0 && hc < len && hx >= 8f && hy >= 8f
					&& hx < mapW - 8f && hy < mapH - 8f
					&& level.heroFOV[hc]
					&& !level.solid[hc]) {

				// The ellipse is 1.15 half-bottom-widths across and half as tall. Its centre alpha
				// is 45% of the beam alpha.
				float hlr = b.bottomWidth * 0.5f * 1.15f;
				float hlh = hlr * 0.5f;
				float hla = a * 0.45f;

				for (int s = 0; s < 8; s++) {
					float a0 = (float) (s * 2.0 * Math.PI / 8);
					float a1 = (float) ((s + 1) * 2.0 * Math.PI / 8);
					float ox0 = hx + (float) Math.cos(a0) * hlr;
					float oy0 = hy + (float) Math.sin(a0) * hlh;
					float ox1 = hx + (float) Math.cos(a1) * hlr;
					float oy1 = hy + (float) Math.sin(a1) * hlh;

					if (ox0 <= 2f || oy0 <= 2f || ox0 >= mapW - 2f || oy0 >= mapH - 2f
							|| ox1 <= 2f || oy1 <= 2f || ox1 >= mapW - 2f || oy1 >= mapH - 2f) continue;

					// Each of the 8 sectors is a quad whose first and last corners are both the
					// centre. It fades from hla at the centre to 0 at the rim.
					addGradQuad(
							hx, hy, 1f, 0.95f, 0.80f, hla,
							ox0, oy0, 1f, 0.95f, 0.80f, 0f,
							ox1, oy1, 1f, 0.95f, 0.80f, 0f,
							hx, hy, 1f, 0.95f, 0.80f, hla
					);
				}
			}
		}

		// All beams go out in one draw call after the loop. The position is reset because the puts
		// above advanced it.
		if (quadCount > 0) {
			vertices.position(0);
			shader.drawQuadSet(vertices, quadCount);
		}

		// Restores normal blending so later visuals are not drawn in light mode.
		Blending.setNormalMode();
	}

	@Override
	public void update() {
		super.update();

		float dt = Game.elapsed;
		if (dt <= 0) return;

		time += dt;

		Level level = Dungeon.level;
		com.watabou.noosa.Camera cam = camera();
		if (level == null || cam == null) return;

		int w = level.width();
		int len = level.length();

		float margin = 30f;
		float minX = cam.scroll.x - margin;
		float maxX = cam.scroll.x + cam.width + margin;
		float minY = cam.scroll.y - margin;
		float maxY = cam.scroll.y + cam.height + margin;

		// New beams fill the slots directly after the live prefix. A slot whose placement fails
		// stays inactive and is handled in the loop below.
		int spawnN = budget.take(dt, activeCount, targetCount);
		for (int s = 0; s < spawnN; s++) {
			initBeam(beams[activeCount], false);
			activeCount++;
		}

		for (int i = 0; i < activeCount; i++) {
			Beam b = beams[i];
			if (!b.active) {
				// After a successful retire, a different beam now sits at slot i, so i is
				// decremented to process that slot again.
				if (retire(i)) i--; else initBeam(b, false);
				continue;
			}
			b.age += dt;

			boolean expired = b.age >= b.life;
			boolean offView = b.targetX < minX || b.targetX > maxX
					|| b.targetY < minY || b.targetY > maxY;
			// The beam is dropped once it outlives its life, its target leaves the camera view
			// plus a 30 px margin, or its target cell falls out of the hero's view.
			int tc = (int) (b.targetY / DungeonTilemap.SIZE) * w + (int) (b.targetX / DungeonTilemap.SIZE);
			boolean shadowed = tc < 0 || tc >= len || !level.heroFOV[tc];
			if (expired || offView || shadowed) {
				if (retire(i)) i--; else initBeam(b, false);
			}
		}
	}
}
