/*
 * Turns the level's shared snow noise into a coloured quad mesh for ground fog, then draws only
 * the part the camera can see. draw checks whether the level, its size, the intensity or the dirty
 * flag has changed and, if so, calls rebuildLevelMesh before drawing. rebuildLevelMesh works one
 * tile at a time: it samples a 16x16 block of noise, drops thin fog cells, merges each row into
 * runs and adds a hashed speck. emitRunQuad and addQuad append those quads to one shared vertex
 * buffer. rowStartQuad and rowEndQuad record where each tile row's quads sit in that buffer, so
 * draw can pick one contiguous range.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Ground-fog overlay. Builds a per-tile mesh from the shared snow noise
 * field: sub-cells whose noise falls below an intensity-dependent threshold
 * become fog, merged into row runs, plus occasional bright specks. The mesh
 * is rebuilt only when the level, its size or the intensity changes, and
 * only the rows visible to the camera are drawn.
 */
public class FogGroundVisual extends Visual {

	/**
	 * Pixels per tile; each tile is split into 16 sub-cells per side, so one sub-cell is one world
	 * unit and the 16s in the loops must match this value.
	 */
	private static final int TILE = 16;

	/**
	 * Starting capacity of 16384 quads; each quad takes 128 bytes, which is 4 vertices of 8
	 * floats.
	 */
	private static final int MAX_QUADS = 32 * 32 * 16;

	private Vertexbuffer vbo;
	private FloatBuffer vertices;
	private int quadCount = 0;
	private int maxQuads = MAX_QUADS;

	public float targetIntensity = 0.5f;
	public float fade = 1f;

	/**
	 * Starts at -1 so it never equals a real intensity. emitRunQuad reads it to scale alpha.
	 */
	private float builtIntensity = -1f;
	private int builtWidth = 0;
	private int builtHeight = 0;
	private Level builtLevel = null;
	private volatile boolean dirty = true;

	private float time = 0f;

	private final float[][] tileNoise = new float[16][16];
	private final boolean[][] rawFog = new boolean[16][16];
	private final boolean[][] cleanFog = new boolean[16][16];

	/**
	 * Start index (inclusive) and end index (exclusive) of each tile row's quads. These arrays
	 * only grow, so they can be longer than the current level height.
	 */
	private int[] rowStartQuad;
	private int[] rowEndQuad;

	private final float[] matrix = new float[16];

	public FogGroundVisual() {
		super(0, 0, 0, 0);
		vertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(maxQuads * 128));
	}

	@Override
	public Camera camera() {
		Camera c = Camera.main;
		return c != null ? c : super.camera();
	}

	@Override
	public boolean isVisible() { return visible; }

	@Override
	public void update() {
		super.update();
		time += Game.elapsed;
	}

	@Override
	public void destroy() {
		super.destroy();
		if (vbo != null) {
			vbo.delete();
			vbo = null;
		}
		vertices = null;
		quadCount = 0;
	}

	public void markDirty() { dirty = true; }

	@Override
	public void draw() {
		if (!visible) return;

		Level level = Dungeon.level;
		int curW = level != null ? level.width() : 0;
		int curH = level != null ? level.height() : 0;
		// Exact float comparison: any change in targetIntensity, however small, triggers a full
		// rebuild.
		if (dirty || builtLevel != Dungeon.level || builtWidth != curW || builtHeight != curH || builtIntensity != targetIntensity) {
			dirty = false;
			rebuildLevelMesh(targetIntensity);
		}
		if (quadCount <= 0) return;
		if (fade <= 0.005f) return;

		// The GPU buffer is made lazily from the first built vertices; later rebuilds push new
		// data into it through updateVertices.
		if (vbo == null) vbo = new Vertexbuffer(vertices);

		Camera camera = camera();
		if (camera == null) return;

		int paddingTiles = 1;
		// Example: scroll.y 40 and height 100 give rows floor(2.5)-1=1 to ceil(8.75)+1=10, capped
		// at the last row. Nothing is culled horizontally.
		int startTileY = Math.max(0, (int)Math.floor(camera.scroll.y / TILE) - paddingTiles);
		int endTileY = Math.min(builtHeight - 1,
				(int)Math.ceil((camera.scroll.y + camera.height) / TILE) + paddingTiles);
		if (startTileY > endTileY || rowStartQuad == null) return;
		// Quads are written row by row in order, so the rows from startTileY to endTileY form one
		// unbroken slice of the buffer.
		int startQuad = rowStartQuad[startTileY];
		int endQuad = rowEndQuad[endTileY];
		int visibleQuadCount = endQuad - startQuad;
		if (visibleQuadCount <= 0) return;

		SnowScript script = SnowScript.get();
		script.camera(camera);

		// Identity model matrix, because vertex positions are already in world coordinates.
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);

		// Tint by the visual's own color, with alpha scaled by fade.
		script.lighting(
				rm, gm, bm, am * fade,
				0, 0, 0, 0);

		Blending.enable();
		Blending.setNormalMode();
		script.drawQuadSet(vbo, visibleQuadCount, startQuad);
	}

	/* ------------------------------------------------------------------ */
	/* Mesh generation                                                     */
	/* ------------------------------------------------------------------ */

	public void rebuildLevelMesh(float intensity) {
		Level level = Dungeon.level;
		// With no level, the old mesh and all built* fields stay as they were.
		if (level == null) return;
		dirty = false;
		builtLevel = level;
		builtWidth = level.width();
		builtHeight = level.height();
		builtIntensity = intensity;

		vertices.clear();
		quadCount = 0;

		// The cache array may be null or smaller than the level; the samples below then fall back
		// to sampleSnowNoise.
		SnowGroundVisual.ensureNoiseCache(level);
		float[] noise = SnowGroundVisual.noiseCacheRef(level);
		final int nW = builtWidth * 16;
		final int nH = builtHeight * 16;

		// Intensity is clamped to 0.35..1, so the threshold ranges from 0.45 to 0.58; for example
		// 0.5 gives 0.48. The haze and speck checks further down use the unclamped intensity.
		final float clamped = Math.max(0.35f, Math.min(1f, intensity));
		// Noise threshold below which a sub-cell is fog; higher = more fog.
		final float baseThreshold = 0.38f + clamped * 0.20f;

		if (rowStartQuad == null || rowStartQuad.length < builtHeight) {
			rowStartQuad = new int[builtHeight];
			rowEndQuad = new int[builtHeight];
		}

		for (int ty = 0; ty < builtHeight; ty++) {
			rowStartQuad[ty] = quadCount;
			int baseY = ty * TILE;
			for (int tx = 0; tx < builtWidth; tx++) {
				int tileIndex = ty * builtWidth + tx;
				int tile = level.map[tileIndex];
				// Tiles that fail the walkable check add no quads, but their row still gets start
				// and end indices.
				if (!FogCloudVisual.isMistWalkable(level, tileIndex)) continue;
				boolean isWater = (tile == Terrain.WATER || (level.water != null && level.water[tileIndex]));
				boolean isDoor = (tile == Terrain.DOOR || tile == Terrain.OPEN_DOOR);

				int baseX = tx * TILE;
				// Water raises the threshold by 0.04, so it is foggier than dry ground.
				float threshold = baseThreshold + (isWater ? 0.04f : 0f);

				// ---- Sample the 16x16 noise block and mark raw fog cells ----
				for (int sy = 0; sy < 16; sy++) {
					int wy = baseY + sy;
					int rowOffset = wy * nW;
					for (int sx = 0; sx < 16; sx++) {
						int wx = baseX + sx;
						float n;
						if (noise != null && wx < nW && wy < nH) {
							n = noise[rowOffset + wx];
						} else {
							n = SnowGroundVisual.sampleSnowNoise(wx, wy);
						}
						tileNoise[sy][sx] = n;
						rawFog[sy][sx] = (n < threshold);
					}
				}

				// A fog pass for organic edges: a fog cell is kept only if at
				// least two of its four neighbours (sampled across tile
				// borders) are fog too, so tiny clumps are removed.
				for (int sy = 0; sy < 16; sy++) {
					int wy = baseY + sy;
					for (int sx = 0; sx < 16; sx++) {
						if (!rawFog[sy][sx]) {
							cleanFog[sy][sx] = false;
							continue;
						}
						int wx = baseX + sx;
						int n = 0;
						// On the tile's edge the neighbour comes straight from the noise and is
						// compared with this tile's threshold, not the next tile's.
						n += sy > 0 ? (rawFog[sy-1][sx] ? 1 : 0)
								: (sampleNoiseDirect(noise, nW, nH, wx, wy - 1) < threshold ? 1 : 0);
						n += sy < 15 ? (rawFog[sy+1][sx] ? 1 : 0)
								: (sampleNoiseDirect(noise, nW, nH, wx, wy + 1) < threshold ? 1 : 0);
						n += sx > 0 ? (rawFog[sy][sx-1] ? 1 : 0)
								: (sampleNoiseDirect(noise, nW, nH, wx - 1, wy) < threshold ? 1 : 0);
						n += sx < 15 ? (rawFog[sy][sx+1] ? 1 : 0)
								: (sampleNoiseDirect(noise, nW, nH, wx + 1, wy) < threshold ? 1 : 0);
						// A lone cell with no fog neighbours is dropped. A cell inside a straight
						// one-wide line has two and is kept.
						cleanFog[sy][sx] = (n >= 2);
					}
				}

				// ---- Run pass: merge equal kinds along each row into quads ----
				for (int sy = 0; sy < 16; sy++) {
					float fy = baseY + sy * 1f;
					int runStart = -1;
					int runKind = 0;

					for (int sx = 0; sx < 16; sx++) {
						float n = tileNoise[sy][sx];
						int kind = 0;
						if (cleanFog[sy][sx]) {
							// With a threshold of 0.48, noise below 0.40 is body and 0.40 up to
							// 0.48 is highlight. Haze also covers raw fog cells the cleaning step
							// removed, because their noise is under the threshold.
							if (n < threshold - 0.08f) {
								kind = 1;
							} else {
								kind = 2;
							}
						} else if (!isWater && !isDoor && intensity >= 0.6f && n < threshold + 0.05f) {
							kind = 3;
						}

						// Empty (kind 0) runs are tracked like the others so that runs break
						// correctly; emitRunQuad then ignores them.
						if (runStart == -1 || runKind != kind) {
							if (runStart != -1) {
								emitRunQuad(baseX, fy, runStart, sx, runKind);
							}
							runStart = sx;
							runKind = kind;
						}
					}
					if (runStart != -1) {
						// Closes the last run at the tile's right edge (exclusive end 16).
						emitRunQuad(baseX, fy, runStart, 16, runKind);
					}
				}

				// ---- Occasional single-cell bright speck, placed by a tile hash ----
				if (!isWater && !isDoor && intensity >= 0.3f) {
					// The hash depends only on tile coordinates, so specks appear in the same
					// places after every rebuild. Math.abs is needed below because h can be
					// negative.
					int h = (int)((tx * 15823L) ^ (ty * 26501L));
					// At intensity 0.5 this is 33, so a tile gets a speck when |h % 100| is below
					// 33.
					int threshold2 = (int)(18 + intensity * 30);
					if (Math.abs(h % 100) < threshold2) {
						// Row and column both fall in 1..14, so a speck never touches the tile's
						// border ring. It is added after the runs, so it draws on top of them.
						int specY = Math.abs((h >> 7) % 14) + 1;
						int specX = Math.abs((h >> 3) % 14);
						emitRunQuad(baseX, baseY + specY, specX + 1, specX + 2, 4);
					}
				}
			}
			rowEndQuad[ty] = quadCount;
		}

		// Limits the buffer to the filled floats (32 per quad) and rewinds it so upload and
		// drawing read only this mesh.
		vertices.limit(quadCount * 32);
		vertices.position(0);
		// If the buffer was replaced by ensureCapacity, the new one is what gets uploaded here.
		if (vbo != null && quadCount > 0) vbo.updateVertices(vertices);
	}

	private static final int RUN_BODY      = 1;
	private static final int RUN_HIGHLIGHT = 2;
	private static final int RUN_HAZE      = 3;
	private static final int RUN_SHIMMER   = 4;

	/** Emits one quad, one sub-cell tall, spanning [tipStart, tipEnd) sub-cells; kind 0 emits nothing. */
	private void emitRunQuad(float baseX, float fy, int tipStart, int tipEnd, int kind) {
		if (tipStart >= tipEnd || kind == 0) return;
		float rx = baseX + tipStart * 1f;
		float rw = (tipEnd - tipStart) * 1f;
		float r, g, b, alpha;
		switch (kind) {
			case RUN_BODY:
				// Body: densest fog, well below the threshold.
				alpha = 0.32f + builtIntensity * 0.28f;
				r = 0.88f; g = 0.94f; b = 0.98f;
				break;
			case RUN_HIGHLIGHT:
				// Highlight: thinner fog close to the threshold.
				alpha = 0.18f + builtIntensity * 0.18f;
				r = 0.78f; g = 0.86f; b = 0.94f;
				break;
			case RUN_HAZE:
				// Haze: dark tint just outside the fog edge.
				alpha = 0.20f + builtIntensity * 0.15f;
				r = 0.10f; g = 0.16f; b = 0.24f;
				break;
			case RUN_SHIMMER:
				// Shimmer: bright single-cell speck.
				r = 0.95f; g = 0.98f; b = 1f;
				alpha = 0.9f;
				break;
			default: return;
		}
		addQuad(rx, fy, rw, 1f, r, g, b, alpha);
	}

	private void addQuad(float rx, float fy, float rw, float rh, float r, float g, float b, float a) {
		ensureCapacity(1);
		// Corners are written in order: top-left, top-right, bottom-right, bottom-left, with
		// texture coordinates running 0..1 across the quad.
		float x2 = rx + rw, y2 = fy + rh;
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, rx, fy, 0, 0),
				r, g, b, a);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x2, fy, 1, 0),
				r, g, b, a);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x2, y2, 1, 1),
				r, g, b, a);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, rx, y2, 0, 1),
				r, g, b, a);
		quadCount++;
	}

	private void ensureCapacity(int additionalQuads) {
		if (quadCount + additionalQuads <= maxQuads) return;
		// Grows to at least double, or to the needed size plus 2048; for example, a full 16384
		// becomes 32768.
		int nextQuads = Math.max(maxQuads * 2, quadCount + additionalQuads + 2048);
		maxQuads = nextQuads;
		FloatBuffer grown = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(nextQuads * 128));
		if (vertices != null) {
			// Copies only the filled floats. grown is then positioned right after them, so later
			// quads are appended.
			vertices.position(0);
			vertices.limit(quadCount * 32);
			grown.put(vertices);
		}
		vertices = grown;
	}

	private static float sampleNoiseDirect(float[] noise, int noiseWidth, int noiseHeight, int wx, int wy) {
		// Coordinates outside the cache, including negative ones past the level edge, are computed
		// fresh instead of read from the array.
		if (noise == null || wx < 0 || wx >= noiseWidth || wy < 0 || wy >= noiseHeight) {
			return SnowGroundVisual.sampleSnowNoise(wx, wy);
		}
		return noise[wy * noiseWidth + wx];
	}
}
