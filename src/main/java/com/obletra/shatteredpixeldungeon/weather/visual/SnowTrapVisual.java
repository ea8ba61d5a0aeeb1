/*
 * Builds and draws a static mesh of one-pixel snow quads over the trap cells of the current
 * dungeon level. draw() compares the level, its size, the accumulation and the dirty flag with
 * what the cached mesh was built from, and calls rebuildLevelMesh when any of them differ. The
 * rebuild walks every cell row by row and filters each pixel of a visible trap tile by the shared
 * noise threshold and by its distance from the tile center. It writes the surviving quads into a
 * direct float buffer. Per-row start and end quad indices recorded during the rebuild let draw()
 * submit only the rows around the camera through SnowScript.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import Easing2.Interpolation;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Procedural snow over trap cells.
 * Uses the same noise/threshold model as {@link SnowGroundVisual}; the snow thins out
 * around the center of each trap.
 */
public class SnowTrapVisual extends Visual {

	/**
	 * Direct buffer with room for MAX_QUADS quads; rebuildLevelMesh refills it from position zero
	 * and sets its limit to the quads actually written.
	 */
	private FloatBuffer vertices;
	/**
	 * Created on the first draw that has quads, then refreshed by rebuildLevelMesh through
	 * updateVertices.
	 */
	private Vertexbuffer vbo;
	private int quadCount = 0;

	/**
	 * Accumulation the mesh should reflect; changing it from outside makes the next draw rebuild
	 * the mesh.
	 */
	public float targetAccumulation = 0.65f;

	/**
	 * Starts at -1, so the first draw with a non-negative target sees a mismatch and builds the
	 * mesh.
	 */
	private float builtAccumulation = -1f;
	private int builtWidth = 0;
	private int builtHeight = 0;
	private Level builtLevel = null;
	/**
	 * volatile, so a write from any thread is visible to the next draw.
	 */
	private volatile boolean dirty = false;

	/**
	 * Hard cap on quads; generation stops once it is reached, and the buffer holds exactly this
	 * many (4 vertices × 8 floats × 4 bytes each).
	 */
	private static final int MAX_QUADS = 4096;

	public SnowTrapVisual() {
		super(0, 0, 0, 0);
		// 4 vertices of 8 floats per quad
		vertices = BufferUtils2.toFloatBuffer(ByteBuffer.allocateDirect(MAX_QUADS * 4 * 4 * 8));
	}

	/**
	 * Appends one axis-aligned rectangle as four vertices with texture corners (0,0), (1,0),
	 * (1,1), (0,1) and one shared RGBA color, then advances quadCount. Callers check MAX_QUADS
	 * first because the buffer has no room beyond it.
	 */
	private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
		float x2 = x + w;
		float y2 = y + h;
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x, y, 0f, 0f), r, g, b, a);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x2, y, 1f, 0f), r, g, b, a);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x2, y2, 1f, 1f), r, g, b, a);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad(vertices, x, y2, 0f, 1f), r, g, b, a);
		quadCount++;
	}

	/**
	 * First quad index of each tile row, paired with rowEndQuad (one past the row's last quad), so
	 * any run of rows maps to one contiguous quad range.
	 */
	private int[] rowStartQuad;
	private int[] rowEndQuad;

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

	@Override
	public void draw() {
		if (!visible) return;

		// Without a level the size is zero, so a mesh built for a real level counts as stale.
		int currentWidth = Dungeon.level != null ? Dungeon.level.width() : 0;
		int currentHeight = Dungeon.level != null ? Dungeon.level.height() : 0;

		if (dirty || builtLevel != Dungeon.level
				|| builtWidth != currentWidth || builtHeight != currentHeight
				|| builtAccumulation != targetAccumulation) {
			dirty = false;
			rebuildLevelMesh(targetAccumulation);
		}

		if (quadCount <= 0) return;

		// The buffer is uploaded on first use; later rebuilds push new data through updateVertices
		// instead.
		if (vbo == null) vbo = new Vertexbuffer(vertices);

		com.watabou.noosa.Camera cam = Camera.main != null ? Camera.main : camera();
		if (cam == null) return;

		// Rows are 16 pixels tall, and one extra row is taken on each side of the view. For
		// scroll.y = 100 and a camera height of 180 this gives rows 5 to 19, clamped to the built
		// height.
		int startRow = Math.max(0, (int) Math.floor(cam.scroll.y / 16f) - 1);
		int endRow = Math.min(builtHeight - 1, (int) Math.ceil((cam.scroll.y + cam.height) / 16f) + 1);
		if (startRow > endRow || rowStartQuad == null) return;

		// Quads are written in row order, so the visible rows form a single span from the start of
		// startRow to the end of endRow.
		int startQuad = rowStartQuad[startRow];
		int countQuad = rowEndQuad[endRow] - startQuad;
		if (countQuad <= 0) return;

		SnowScript script = SnowScript.get();
		script.camera(cam);
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		// Passes the visual's color multipliers with zero additive terms.
		script.lighting(rm, gm, bm, am, 0f, 0f, 0f, 0f);
		Blending.enable();
		Blending.setNormalMode();
		script.drawQuadSet(vbo, countQuad, startQuad);
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Marks the cached mesh for rebuild on the next draw.
	 */
	public void markDirty() {
		this.dirty = true;
	}

	/**
	 * Full rebuild of the snow over every visible trap cell of {@link Dungeon#level}.
	 */
	public void rebuildLevelMesh(float levelAccumulation) {
		Level level = Dungeon.level;
		if (level == null) return;
		dirty = false;
		this.targetAccumulation = levelAccumulation;
		this.builtLevel = level;
		int w = level.width();
		int h = level.height();
		this.x = 0;
		this.y = 0;
		this.width = w * 16;
		this.height = h * 16;
		this.builtWidth = w;
		this.builtHeight = h;
		this.builtAccumulation = levelAccumulation;
		// Near-zero accumulation leaves no quads but still records the build parameters, so draw
		// stops rebuilding every frame.
		if (levelAccumulation <= 0.01f) {
			this.quadCount = 0;
			return;
		}
		this.vertices.clear();
		this.quadCount = 0;

		float levelThreshold = SnowGroundVisual.coverageThreshold(levelAccumulation);
		int tileSize = 16;

		SnowGroundVisual.BoundaryFlags ctx = new SnowGroundVisual.BoundaryFlags();
		// The arrays are only ever regrown, so after a smaller level they are longer than h and
		// the extra entries go unused.
		if (rowStartQuad == null || rowStartQuad.length < h) {
			rowStartQuad = new int[h];
			rowEndQuad = new int[h];
		}

		int lastRow = -1;
		rows:
		for (int py = 0; py < h; py++) {
			lastRow = py;
			rowStartQuad[py] = quadCount;
			for (int px = 0; px < w; px++) {
				int cell = px + py * w;
				int terrain = level.map[cell];
				// Terrain 18 counts as active even without a trap object; other cells rely on the
				// trap's active flag.
				boolean activeTrap = terrain == 18
						|| (level.traps != null
						&& level.traps.get(cell) != null
						&& level.traps.get(cell).active);
				boolean cellVisible = terrain == 18 || terrain == 19
						|| (level.traps != null
						&& level.traps.get(cell) != null
						&& level.traps.get(cell).visible);
				if (!cellVisible) continue;

				ctx.init(level, cell, px, py, w, h);

				float bx = px * tileSize;
				float by = py * tileSize;
				float stepSize = 1f;

				for (int sy = 0; sy < tileSize; sy += (int) stepSize) {
					float ry = by + sy * stepSize;
					// Offsets are measured from the tile center at 7.5, so dist runs from about
					// 0.71 at the four middle pixels to about 10.6 at the corners.
					float dy = sy - (tileSize - 1) / 2f;
					float skipJump = 0f;
					for (int sx = 0; sx < tileSize; sx += (int) stepSize) {
						if (quadCount >= MAX_QUADS) break rows;
						// After a quad placed near the center, skipJump leaves a one-pixel gap.
						if (skipJump > 0) {
							skipJump--;
							continue;
						}

						float rx = bx + sx * stepSize;
						float dx = sx - (tileSize - 1) / 2f;
						float dist = (float) Math.hypot(dx, dy);
						// The boundary context raises the level threshold per pixel; a pixel
						// survives only if its noise reaches that sum.
						float thr = levelThreshold + ctx.computePenalty(sx, sy, rx, ry);
						float noise = SnowGroundVisual.sampleSnowNoise(rx, ry);
						if (noise < thr) continue;

						float ridge = Interpolation.diffMulAdd(dx, dy, 0.04f, noise);
						// A deterministic hash of pixel position and cell is mixed again and
						// reduced to a bucket from 0 to 99, so the pattern stays the same across
						// rebuilds.
						int hash = (int) ((long) (ry * 1.0139042e9f + rx * 1664525f + (py * 29 + px * 43)) ^ 0x5deece66dL);
						int varHash = hash ^ (hash >>> 16);
						varHash *= 0x45d9f3b;
						int hash2 = varHash & 0x7fffffff;
						int cluster = hash2 % 100;

						// Snow thins out towards the trap center, most of all on active traps
						if (activeTrap && dist < 4.0f) {
							// On an active trap, a pixel within 4 of the center also needs a ridge
							// at least 0.30 above the threshold and a bucket divisible by 4, which
							// is about one in four. Elsewhere within 6, a third of the buckets are
							// dropped.
							if (ridge < thr + 0.30f) continue;
							if (cluster % 4 != 0) continue;
						} else if (dist < 6.0f) {
							if (cluster % 3 == 0) continue;
						}

						float qw = 1f;
						float ex = sx;
						// Buckets divisible by 4 that lie at least 5 from the center widen to two
						// pixels when a next column exists. sx then jumps to that column, so it is
						// not drawn twice.
						if (ex + 1 < tileSize && cluster % 4 == 0 && dist >= 5.0f) {
							qw = 2f;
							ex = sx + 1;
						}
						// Opacity comes from the accumulation, with a separate set of constants
						// for each distance band and smaller constants nearer the center.
						float alpha = dist < 4.0f
								? LevelEffectCallback.clampedLinear(levelAccumulation, 0.25f, 0.32f, 0.55f)
								: dist < 6.0f
								? LevelEffectCallback.clampedLinear(levelAccumulation, 0.28f, 0.42f, 0.68f)
								: LevelEffectCallback.clampedLinear(levelAccumulation, 0.30f, 0.58f, 0.88f);
						addQuad(rx, ry, qw, 1f, 0.96f, 0.98f, 1f, alpha);
						if (dist < 5.8f) skipJump = 1;
						sx = (int) ex;
					}
				}
			}
			rowEndQuad[py] = quadCount;
		}
		// After an early stop, close the current row and leave the remaining rows empty
		if (lastRow >= 0) rowEndQuad[lastRow] = quadCount;
		for (int py = lastRow + 1; py < h; py++) {
			rowStartQuad[py] = quadCount;
			rowEndQuad[py] = quadCount;
		}

		// 32 floats per quad: 4 vertices of 8 floats each.
		vertices.limit(quadCount * 32);
		vertices.position(0);
		if (vbo != null && quadCount > 0) vbo.updateVertices(vertices);
	}

}
