/*
 * Draws drifting bands of fog over the dungeon view from a fixed pool of mist streams. The
 * constructor sets up all fifty stream objects, and setIntensity picks how many should be live.
 * Each update() lets the spawn budget add streams, moves them, and either recycles or retires
 * those that expire, leave the padded camera area or drift away from mist-walkable cells. draw()
 * turns each visible stream into a strip of alpha-graded quads in quadData and sends them to the
 * shader in one batch. Slots [0, activeCount) are live, and retire() keeps that range packed by
 * swapping.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import Easing2.Interpolation;

public class FogCloudVisual extends Visual {

	/**
	 * World pixels per level cell; positions are divided by it to get cell coordinates, e.g. x =
	 * 40 gives column 2.
	 */
	private static final float CELL_SIZE = 16f;
	/**
	 * Each stream mesh is COLS × ROWS = 7 × 3 vertices, so at most 6 × 2 = 12 quads per stream.
	 */
	private static final int SEGMENTS = 6;
	private static final int COLS = SEGMENTS + 1;
	private static final int ROWS = 3;
	/**
	 * 50 streams × 12 quads = 600, so a full pool fits exactly.
	 */
	private static final int MAX_QUADS = 600;
	// x, y, u, v, r, g, b, a
	private static final int VERTEX_SIZE = 8;
	private static final int MAX_STREAMS = 50;
	private static final int MIN_STREAMS = 14;

	/**
	 * Stream objects are reused rather than reallocated; only the first activeCount entries are
	 * updated and drawn.
	 */
	private final MistStream[] streams = new MistStream[MAX_STREAMS];
	/**
	 * Per-frame vertex data: 4 vertices of VERTEX_SIZE floats per quad.
	 */
	private final float[] quadData = new float[MAX_QUADS * 4 * VERTEX_SIZE];
	private int quadCount = 0;

	private float intensity = 0.5f;
	private int activeCount = 0;
	private int targetCount = 0;

	/**
	 * Limits how many streams update() may activate per frame, given the current and target
	 * counts.
	 */
	private final WeatherSpawnBudget budget = new WeatherSpawnBudget(30f, 2);

	private FloatBuffer vertices;

	public FogCloudVisual() {
		super( 0, 0, 0, 0 );

		// Sized in bytes at 4 bytes per float, matching quadData.
		vertices = BufferUtils2.asFloatBuffer( ByteBuffer.allocateDirect( MAX_QUADS * 4 * VERTEX_SIZE * 4 ) );

		for (int i = 0; i < MAX_STREAMS; i++){
			streams[i] = new MistStream();
			// scatter gives each stream a random starting age, so the pool is not in lockstep. If
			// there is no level or camera yet, initStream returns early and the stream stays
			// inactive.
			initStream(streams[i], true);
		}

		// Only sets targetCount; activeCount stays 0, so streams go live only through update's
		// spawn budget.
		setIntensity( intensity );
	}

	@Override
	public Camera camera(){
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public boolean isVisible(){
		return visible;
	}

	@Override
	public void update() {
		super.update();

		float dt = Game.elapsed;
		// time also drives the wave and flow phases in draw().
		if (dt <= 0) return;
		time += dt;

		Level level = Dungeon.level;
		Camera cam = camera();
		if (level == null || cam == null) return;

		int levelWidth = level.width();

		// This 45px margin is wider than draw's 16px cull margin, so streams just off screen keep
		// drifting instead of respawning.
		float halfCellExtent = 45f;
		float minX = cam.scroll.x - halfCellExtent;
		float maxX = cam.scroll.x + cam.width + halfCellExtent;
		float minY = cam.scroll.y - halfCellExtent;
		float maxY = cam.scroll.y + cam.height + halfCellExtent;

		int spawnBudget = budget.take( dt, activeCount, targetCount );
		for (int i = 0; i < spawnBudget; i++) {
			initStream(streams[activeCount], false);
			activeCount++;
		}

		for (int i = 0; i < activeCount; i++) {
			MistStream stream = streams[i];
			boolean remove = false;

			if (!stream.active) {
				remove = true;
			} else {
				stream.age += dt;

				stream.x += stream.vx * dt;
				stream.y += stream.vy * dt;

				if (stream.age >= stream.life ||
						stream.x < minX || stream.x > maxX ||
						stream.y < minY || stream.y > maxY) {
					remove = true;
				} else {
					int cellX = (int) (stream.x / CELL_SIZE);
					int cellY = (int) (stream.y / CELL_SIZE);
					// Out-of-range columns map to -1 and out-of-range rows to an index outside the
					// map, and isActionableArea rejects both.
					int cell = (cellX < 0 || cellX >= levelWidth) ? -1 : cellY * levelWidth + cellX;

					if (!isActionableArea(level, cell)) {
						remove = true;
					}
				}
			}

			// While above targetCount the slot is retired, and i-- re-checks the stream swapped
			// into it. Otherwise the same object is respawned in place, so the count holds steady.
			if (remove) {
				if (retire(i)) {
					i--;
				} else {
					initStream(stream, false);
				}
			}
		}
	}

	@Override
	public void draw() {
		if (!visible || activeCount <= 0) return;

		Level level = Dungeon.level;
		Camera cam = camera();
		if (level == null || cam == null) return;

		SnowScript shader = SnowScript.get();
		shader.camera(cam);

		Matrix.setIdentity(matrix);
		shader.uModel.valueM4(matrix);
		// Unit multipliers and zero offsets leave the vertex colours unchanged.
		shader.lighting(

				1f, 1f, 1f, 1f,
				0f, 0f, 0f, 0f
		);

		Blending.enable();
		Blending.setNormalMode();

		// Quads are rebuilt from scratch every frame.
		vertices.clear();
		quadCount = 0;

		int levelWidth = level.width();
		int levelHeight = level.height();
		int levelLength = level.length();
		Char hero = Dungeon.hero;
		// Without a hero, a far-off position puts streams in the beyond-72px branch below.
		float heroX = hero != null ? ((hero.pos % levelWidth) * CELL_SIZE + CELL_SIZE * 0.5f) : -9999f;
		float heroY = hero != null ? ((hero.pos / levelWidth) * CELL_SIZE + CELL_SIZE * 0.5f) : -9999f;
		float minX = cam.scroll.x - 16f;
		float maxX = cam.scroll.x + cam.width + 16f;
		float minY = cam.scroll.y - 16f;
		float maxY = cam.scroll.y + cam.height + 16f;

		for (int i = 0; i < activeCount; i++) {
			MistStream stream = streams[i];
			if (!stream.active) continue;

			float halfWidth = stream.width * 0.5f;
			float halfHeight = stream.height * 0.5f;

			if (stream.x + halfWidth < minX || stream.x - halfWidth > maxX) continue;
			// waveAmp widens the vertical test because wave offsets move the strip past its
			// nominal half-height.
			if (stream.y + halfHeight + stream.waveAmp < minY || stream.y - halfHeight - stream.waveAmp > maxY) continue;

			int cellX = (int) (stream.x / CELL_SIZE);
			int cellY = (int) (stream.y / CELL_SIZE);
			// Streams over cells that are not in view, visited or mapped are hidden. Streams
			// outside the level skip this check.
			if (cellX >= 0 && cellX < levelWidth && cellY >= 0 && cellY < levelHeight) {
				int cell = cellY * levelWidth + cellX;
				if (cell >= 0 && cell < levelLength) {
					if (!level.heroFOV[cell] && !level.visited[cell] && !level.mapped[cell]) {
						continue;
					}
				}
			}

			// life follows sin(π·t), rising from 0 to 1 at mid-life and back to 0; e.g. age 2 of
			// life 8 gives sin(π/4) ≈ 0.71.
			float age01 = stream.age / stream.life;
			float life = (float) Math.sin(age01 * Math.PI);
			if (life <= 0.01f) continue;

			// flow pulses between 0.76 and 1.0.
			float flow = 0.88f + 0.12f * (float) Math.sin(time * stream.waveSpeed + stream.phase);
			float alpha = stream.baseAlpha * life * flow;

			float distToHero = (float) Math.hypot(stream.x - heroX, stream.y - heroY);
			// Within 48px of the hero, fog thins linearly with a floor of 18%, so at 24px alpha
			// halves. Beyond 72px it thickens by up to 30% × intensity, reached at 120px, capped
			// at 0.65. At 96px with intensity 1 the factor is 1.15.
			if (distToHero < 48f) {
				alpha *= Math.max(0.18f, distToHero / 48f);
			} else if (distToHero > 72f) {
				alpha = Math.min(0.65f, alpha * (1f + 0.30f * Math.min(1f, (distToHero - 72f) / 48f) * intensity));
			}

			if (alpha <= 0.01f) continue;

			// each column has a transparent top edge, an opaque centre and a transparent bottom edge
			for (int col = 0; col < COLS; col++) {
				float px = Interpolation.spread( col, SEGMENTS, 2, -1f );
				// Thickness falls as |px| grows, floored at sqrt(0.1) ≈ 0.32 of halfHeight;
				// edgeFade squared likewise dims the column's centre alpha.
				float halfThickness = (float) Math.sqrt(Math.max(0.1f, 1f - px * 0.88f * px)) * halfHeight;
				float waveY = stream.waveAmp * (float) Math.sin(time * stream.waveSpeed + (px * 2.2f + stream.phase));
				float waveX = stream.waveAmp * 0.45f * (float) Math.cos(time * stream.waveSpeed + (px * 1.6f + stream.phase));
				float edgeFade = (float) Math.cos((px * Math.PI) * 0.5f);

				float colX = BufferUtils2.offsetX( px, halfWidth, stream.x, waveX );
				float centerY = stream.y + waveY;

				vertexX[col][0] = colX;
				vertexY[col][0] = centerY - halfThickness;
				// Only the centre row carries alpha, so the interpolated vertex alpha fades each
				// column to nothing at its top and bottom.
				vertexAlpha[col][0] = 0f;
				vertexX[col][1] = colX;
				vertexY[col][1] = centerY;
				vertexAlpha[col][1] = edgeFade * edgeFade * alpha;
				vertexX[col][2] = colX;
				vertexY[col][2] = centerY + halfThickness;
				vertexAlpha[col][2] = 0f;
			}

			for (int col = 0; col < COLS - 1; col++) {
				for (int row = 0; row < ROWS - 1; row++) {
					float a0 = vertexAlpha[col][row];
					float a1 = vertexAlpha[col + 1][row];
					float a2 = vertexAlpha[col + 1][row + 1];
					float a3 = vertexAlpha[col][row + 1];
					// Because the outer rows are 0, this skip happens only when both columns'
					// centre alpha is near zero.
					if (a0 <= 0.002f && a1 <= 0.002f && a2 <= 0.002f && a3 <= 0.002f) {
						continue;
					}
					addGradQuad(
							vertexX[col][row], vertexY[col][row], a0,
							vertexX[col + 1][row], vertexY[col + 1][row], a1,
							vertexX[col + 1][row + 1], vertexY[col + 1][row + 1], a2,
							vertexX[col][row + 1], vertexY[col][row + 1], a3,
							0.80f, 0.88f, 0.94f
					);
				}
			}
		}

		if (quadCount > 0) {
			shader.drawQuadSet( quadData, vertices, quadCount );
		}
	}

	public void setIntensity( float intensity ) {
		// Clamped to [0.1, 1]. At 0.5, 14 + 0.5 × 36 = 32 streams before envelope scaling.
		// Lowering the target kills nothing at once; surplus streams retire as they are removed.
		this.intensity = Math.max(0.1f, Math.min(1f, intensity));
		float streamCount = Math.min(MAX_STREAMS, Math.round(MIN_STREAMS + (this.intensity * (MAX_STREAMS - MIN_STREAMS))));
		targetCount = Math.round(streamCount * WeatherSpawnBudget.envelope( intensity ));
	}

	public boolean isDrained() {
		// retire never drops activeCount below targetCount, so this becomes true only once
		// targetCount is zero or less.
		return activeCount <= 0;
	}

	private void addGradQuad(
			float x1, float y1, float a1,
			float x2, float y2, float a2,
			float x3, float y3, float a3,
			float x4, float y4, float a4,
			float r, float g, float b ) {
		// Quads past capacity are dropped silently.
		if (quadCount >= MAX_QUADS) return;

		// Applies the Visual's own tint and alpha multipliers.
		float r1 = r * rm;
		float g1 = g * gm;
		float b1 = b * bm;
		float fa1 = a1 * am;
		float fa2 = a2 * am;
		float fa3 = a3 * am;
		float fa4 = a4 * am;

		// Vertices go around the quad with UVs (0,0), (1,0), (1,1), (0,1).
		int idx = quadCount * 4 * VERTEX_SIZE;

		// V0: x, y, u, v, r, g, b, a
		quadData[idx]     = x1;
		quadData[idx + 1] = y1;
		quadData[idx + 2] = 0;
		quadData[idx + 3] = 0;
		quadData[idx + 4] = r1;
		quadData[idx + 5] = g1;
		quadData[idx + 6] = b1;
		quadData[idx + 7] = fa1;

		// V1
		int v1 = idx + VERTEX_SIZE;
		quadData[v1]     = x2;
		quadData[v1 + 1] = y2;
		quadData[v1 + 2] = 1f;
		quadData[v1 + 3] = 0f;
		quadData[v1 + 4] = r1;
		quadData[v1 + 5] = g1;
		quadData[v1 + 6] = b1;
		quadData[v1 + 7] = fa2;

		// V2
		int v2 = idx + VERTEX_SIZE * 2;
		quadData[v2]     = x3;
		quadData[v2 + 1] = y3;
		quadData[v2 + 2] = 1f;
		quadData[v2 + 3] = 1f;
		quadData[v2 + 4] = r1;
		quadData[v2 + 5] = g1;
		quadData[v2 + 6] = b1;
		quadData[v2 + 7] = fa3;

		// V3
		int v3 = idx + VERTEX_SIZE * 3;
		quadData[v3]     = x4;
		quadData[v3 + 1] = y4;
		quadData[v3 + 2] = 0f;
		quadData[v3 + 3] = 1f;
		quadData[v3 + 4] = r1;
		quadData[v3 + 5] = g1;
		quadData[v3 + 6] = b1;
		quadData[v3 + 7] = fa4;

		quadCount++;
	}

	private float time;
	private final float[] matrix = new float[16];
	private final float[][] vertexX = new float[COLS][ROWS];
	private final float[][] vertexY = new float[COLS][ROWS];
	private final float[][] vertexAlpha = new float[COLS][ROWS];

	@Override
	public void destroy() {
		super.destroy();
		vertices = null;
		quadCount = 0;
	}

	public static class MistStream {
		/**
		 * Positions are world pixels, velocities are pixels per second, and age and life are
		 * seconds.
		 */
		public float x, y, vx, vy, width, age, life;
		public int height;
		public float baseAlpha, phase, waveSpeed, waveAmp, waveFreq;
		public boolean active = false;
	}

	private void initStream(MistStream s, boolean scatter) {
		Level level = Dungeon.level;
		Camera cam = camera();
		if (level == null || cam == null) return;
		int levelLength = level.length();
		int levelWidth = level.width();

		float minX = cam.scroll.x - CELL_SIZE * 1.5f;
		float maxX = cam.scroll.x + cam.width + CELL_SIZE * 1.5f;
		float minY = cam.scroll.y - CELL_SIZE * 1.5f;
		float maxY = cam.scroll.y + cam.height + CELL_SIZE * 1.5f;
		boolean placed = false;

		// Makes up to 16 tries at random cells. A candidate must be mist-walkable and land within
		// the view plus 1.5 cells. The -6..14 x jitter can spill into a neighbouring cell.
		for (int attempt = 0; attempt < 16; attempt++) {
			int cell = Random.Int( levelLength );
			if (!isMistWalkable( level, cell )) continue;
			int cellX = cell % levelWidth;
			int cellY = cell / levelWidth;
			float px = cellX * CELL_SIZE + Random.Float(-6f, 14f);
			float py = cellY * CELL_SIZE + Random.Float(2f, 14f);
			if (px < minX || px > maxX || py < minY || py > maxY) continue;
			s.x = px;
			s.y = py;
			placed = true;
			break;
		}

		// Falls back to within ±2.25 cells (36px) of the hero's cell corner, or to the view centre
		// without a hero.
		if (!placed) {
			Char hero = Dungeon.hero;
			if (hero != null) {
				int heroX = hero.pos % levelWidth;
				int heroY = hero.pos / levelWidth;
				s.x = heroX * CELL_SIZE + Random.Float(-CELL_SIZE * 2.25f, CELL_SIZE * 2.25f);
				s.y = heroY * CELL_SIZE + Random.Float(-CELL_SIZE * 2.25f, CELL_SIZE * 2.25f);
			} else {
				s.x = cam.scroll.x + cam.width * 0.5f;
				s.y = cam.scroll.y + cam.height * 0.5f;
			}
		}

		// Drifts 2.5–6.5 px/s left or right with a small vertical drift.
		float driftDir = Random.Float() < 0.5f ? -1f : 1f;
		float driftSpeed = Random.Float(2.5f, 6.5f);
		s.vx = driftSpeed * driftDir;
		s.vy = Random.Float(-0.50f, 0.50f);
		s.width = Random.Float(55f, 110f);
		s.height = Random.Int( 8, 16 );
		s.life = Random.Float(6f, 11f);
		s.age = scatter ? Random.Float(0f, s.life) : 0f;
		float baseAlpha = Random.Float(0.24f, 0.40f);
		s.baseAlpha = Interpolation.remap( intensity, 0.5f, 0.6f, baseAlpha );
		s.phase = Random.Float(0f, 6.28f);
		s.waveSpeed = Random.Float(1.0f, 2.2f);
		s.waveAmp = Random.Float(1.8f, 3.8f);
		s.waveFreq = Random.Float(0.35f, 0.65f);
		s.active = true;
	}

	/**
	 * A cell qualifies if it or any of its four orthogonal neighbours is mist-walkable. The x
	 * checks stop neighbours from wrapping onto the adjacent row.
	 */
	private boolean isActionableArea(Level level, int cell) {
		if (level == null || cell < 0 || cell >= level.length()) return false;
		if (isMistWalkable( level, cell )) return true;

		int width = level.width();
		int x = cell % width;
		int y = cell / width;

		if (x > 0 && isMistWalkable( level, cell - 1 )) return true;
		if (x < width - 1 && isMistWalkable( level, cell + 1 )) return true;
		if (y > 0 && isMistWalkable( level, cell - width )) return true;
		if (y < level.height() - 1 && isMistWalkable( level, cell + width )) return true;
		return false;
	}

	// terrain ids and the 0x10 terrain flag are compared by raw value
	public static boolean isMistWalkable(Level level, int cell) {
		// The range check on terrain must come before Terrain.flags is indexed. The listed ids,
		// traps and water are accepted regardless of the flag.
		if (level == null || cell < 0 || cell >= level.length()) return false;
		int terrain = level.map[cell];
		if (terrain == 0) return false;
		if (terrain >= Terrain.flags.length) return false;
		if (terrain == 18
				|| terrain == 17
				|| terrain == 19) return true;
		if (level.traps != null && level.traps.get( cell ) != null) return true;
		if (terrain == 29
				|| terrain == 5
				|| terrain == 6) return true;
		if (level.water != null && level.water[cell]) return true;
		return (Terrain.flags[terrain] & 0x10) == 0;
	}

	/**
	 * Swap-remove in O(1) that doesn't keep order. The removed stream is parked just past the live
	 * range, so a later spawn reuses that object.
	 */
	private boolean retire(int index) {
		if (activeCount <= targetCount) return false;
		int last = activeCount - 1;
		MistStream tmp = streams[index];
		streams[index] = streams[last];
		streams[last] = tmp;
		activeCount = last;
		return true;
	}
}
