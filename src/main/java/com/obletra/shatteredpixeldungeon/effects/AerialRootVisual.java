package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.AerialRoots;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Draws the {@link AerialRoots} blob. Every occupied cell in the hero's view becomes an
 * {@link AerialRootRaster} node linked to its parent cell, and the rasterized result is drawn
 * as one quad per run of same-coloured texels in a row. Cells that appear grow in over
 * {@link #GROW_DUR}. Purely cosmetic.
 */
public class AerialRootVisual extends Visual {

	/** Live growth animation: new cells grow in over this many seconds. */
	private static final float GROW_DUR    = 0.45f;
	/** Rebuild cadence floor while growth animates. */
	private static final float REBUILD_DT  = 0.05f;

	/**
	 * Holds quadCount quads of 4 vertices each, 8 floats per vertex; the position is reset to 0
	 * before drawing.
	 */
	private FloatBuffer vertices;
	private int quadCount;
	private int maxQuads = 512;

	/** Signature of the visible cells the mesh was last built from. */
	private long builtSig = Long.MIN_VALUE;

	// Growth tracking: nothing is recorded on the first draw, so only cells
	// that appear afterwards show the grow animation.
	private boolean first = true;
	/** cell -> Game.timeTotal when it appeared. Cleared once all growth is done. */
	private final java.util.HashMap<Integer, Float> growStart = new java.util.HashMap<>();
	private int[] lastVal = new int[0];
	// Occupied cells, gathered once per draw in the area walk.
	private int[] present = new int[64];
	private int presentCount = 0;

	/** Game.timeTotal until which some cell is still growing. */
	private float growUntil = 0f;

	// Time of the last rebuild while growing, -1 when not animating.
	private float lastGrowBuild = -1f;
	// Cells that have a child; filled and cleared again within each rebuild.
	private boolean[] childMask = new boolean[0];
	// Rasterizer input, with a pool of nodes kept for reuse.
	private final java.util.ArrayList<AerialRootRaster.Node> nodes = new java.util.ArrayList<>();
	private final java.util.ArrayList<AerialRootRaster.Node> nodePool = new java.util.ArrayList<>();
	private final AerialRootRaster raster = new AerialRootRaster();

	private final float[] matrix = new float[16];

	private final AerialRoots blob;

	public AerialRootVisual( AerialRoots blob ) {
		super(0, 0, 0, 0);
		this.blob = blob;
		alloc(maxQuads);
	}

	private void alloc( int max ) {
		// 4 vertices of 8 floats of 4 bytes per quad
		vertices = BufferUtils2.toFloatBuffer( ByteBuffer.allocateDirect( max * 128 ) );
		maxQuads = max;
	}

	/** One run of w same-coloured texels in a raster row; ci indexes the raster's colours. */
	private void quad( float x, float y, float w, int ci ) {
		// No maxQuads cap: the buffer grows to fit the whole mesh.
		if (quadCount + 1 > maxQuads) {
			// Doubling keeps the quads already written. The limit covers 32 floats per quad, so
			// 512 quads copy 16384 floats. The put leaves the new buffer's position right after
			// them, so this quad is appended.
			FloatBuffer old = vertices;
			alloc(maxQuads * 2);
			old.position(0);
			old.limit(quadCount * 8 * 4);
			vertices.put(old);
		}

		// Each channel is also scaled by the Visual's rm, gm and bm multipliers; alpha comes only
		// from am.
		int rgb = AerialRootRaster.color( ci );
		float r   = ((rgb >> 16) & 0xFF) / 255f * rm;
		float g   = ((rgb >> 8)  & 0xFF) / 255f * gm;
		float b   = (rgb         & 0xFF) / 255f * bm;
		float aa  = am;

		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad( vertices, x,   y,   0, 0), r, g, b, aa);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad( vertices, x+w, y,   1, 0), r, g, b, aa);
		LevelEffectCallback.putQuad(vertices, x+w, y+1, 1, 1).put(r).put(g).put(b).put(aa);
		LevelEffectCallback.writeQuad(LevelEffectCallback.putQuad( vertices, x,   y+1, 0, 1), r, g, b, aa);

		quadCount++;
	}

	/** Collect the visible cells as nodes, rasterize them and rebuild the quad mesh. */
	private void rebuild( Level level, float time ) {
		// Mark every cell that currently has a child, so a branch tip can be told
		// apart from an interior cell.
		int w = level.width();
		// Sized to the level so the parent index can mark any cell; reallocated when the level
		// size changes.
		if (childMask.length != level.length()) {
			childMask = new boolean[level.length()];
		}
		for (int i = 0; i < presentCount; i++) {
			int idx = present[i];
			int pd = AerialRoots.parentDirOf( blob.cur[idx] );
			if (pd < 8) {
				// A direction below 8 means the cell has a parent. Parent indices outside the map
				// are not marked.
				int pIdx = (idx / w + AerialRoots.DY[pd]) * w + (idx % w + AerialRoots.DX[pd]);
				if (pIdx >= 0 && pIdx < childMask.length) childMask[pIdx] = true;
			}
		}

		// Recycle the previous nodes and build one node per cell in the hero's view.
		nodePool.addAll( nodes );
		nodes.clear();

		for (int i = 0; i < presentCount; i++) {
			int idx = present[i];
			boolean[] fov = level.heroFOV;
			// Cells out of the hero's view get no node. Their parent was still marked above, so it
			// is not drawn as a tip.
			if (fov == null || idx >= fov.length || !fov[idx]) continue;
			int val = blob.cur[idx];
			AerialRootRaster.Node c = nodePool.isEmpty() ? new AerialRootRaster.Node()
														 : nodePool.remove(nodePool.size() - 1);
			c.x = idx % w; c.y = idx / w;
			int pd  = AerialRoots.parentDirOf( val );
			c.hasParent = pd < 8;
			if (c.hasParent) {
				c.px = c.x + AerialRoots.DX[pd];
				c.py = c.y + AerialRoots.DY[pd];
			} else {
				c.px = c.py = 0;
			}
			Float sIn = growStart.isEmpty() ? null : growStart.get(idx);
			// A cell that appeared at time 10 has grow 0.5 at 10.225 and is clamped to 1 from
			// 10.45. Cells not in growStart are fully grown.
			c.grow = sIn == null ? 1f : Math.min(1f, (time - sIn) / GROW_DUR);
			c.dry  = AerialRoots.dryOf( val );
			c.tip  = !childMask[idx]; // no child anchors to this cell
			c.seed = idx * 2654435761L + AerialRoots.indexOf( val );
			nodes.add(c);
		}

		// Clear the child marks again for the next rebuild.
		for (int i = 0; i < presentCount; i++) {
			int pd = AerialRoots.parentDirOf( blob.cur[ present[i] ] );
			if (pd < 8) {
				int pIdx = (present[i] / w + AerialRoots.DY[pd]) * w + (present[i] % w + AerialRoots.DX[pd]);
				if (pIdx >= 0 && pIdx < childMask.length) childMask[pIdx] = false;
			}
		}

		raster.build( nodes );

		// Batch raster rows into runs of same-coloured texels and emit one quad per run.
		vertices.clear();
		quadCount = 0;
		byte[] pix = raster.pix;
		int rw = raster.w;
		for (int y = 0; y < raster.h; y++) {
			int runX = -1; byte runCi = 0;
			// t runs one past the row end, so the 0 sentinel closes the last run. Colour 0 emits
			// no quad: row [0,3,3,5,0] gives a width-2 quad at x 1 and a width-1 quad at x 3.
			for (int t = 0; t <= rw; t++) {
				byte ci = t < rw ? pix[y * rw + t] : 0;
				if (ci != runCi) {
					if (runCi != 0) quad(raster.ox + runX, raster.oy + y, t - runX, runCi);
					runX = t; runCi = ci;
				}
			}
		}
		vertices.position(0);
	}

	@Override
	public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public void destroy() {
		super.destroy();
		vertices = null;
		quadCount = 0;
	}

	@Override
	public void draw() {
		if (!visible) return;
		Level level = Dungeon.level;
		if (level == null || blob.cur == null) return;

		float time = Game.timeTotal;

		// One walk over the blob area: rebuild the present-cell list, record newly
		// appeared cells for growth, and hash the visible cells into a signature.
		int lw   = level.width();
		int llen = level.length();
		// A new level size resets lastVal and sets first again, so cells already present do not
		// animate.
		if (lastVal.length != llen) {
			lastVal = new int[llen];
			first   = true;
		}

		presentCount = 0;
		long sig = 17L;
		if (blob.volume > 0 && !blob.area.isEmpty()) {
			for (int y = blob.area.top; y < blob.area.bottom; y++) {
				for (int x = blob.area.left; x < blob.area.right; x++) {
					int idx = y * lw + x;
					int v   = blob.cur[idx];
					// Resetting an emptied cell makes it grow in again if it comes back.
					if (v <= 0) { lastVal[idx] = 0; continue; }
					// Doubles the list when it is full, so any number of occupied cells fits.
					if (presentCount == present.length) present = Arrays.copyOf( present, presentCount * 2 );
					present[presentCount++] = idx;
					// Only a cell that was empty on the previous draw counts as new.
					if (lastVal[idx] <= 0 && !first) {
						growStart.put( idx, time );
						growUntil = Math.max( growUntil, time + GROW_DUR );
					}
					lastVal[idx] = v;
					boolean[] fov = level.heroFOV;
					// Only visible cells enter the signature, so changes out of view alone do not
					// force a rebuild.
					if (fov != null && idx < fov.length && fov[idx]) sig = sig * 31 + idx * 131L + v * 7L;
				}
			}
		} else if (!first) {
			// With the blob empty, every cell counts as new once it returns.
			Arrays.fill( lastVal, 0 );
		}

		// Once no cell is still growing, clearing the map makes every node full size.
		if (!growStart.isEmpty() && time >= growUntil) growStart.clear();

		first = false;

		// Rebuild when the signature changed, at most every REBUILD_DT while growing,
		// and once more after growth has ended so the mesh settles.
		boolean animating = time < growUntil;
		// Setting lastGrowBuild to -1 lets the settle rebuild happen only once after growth ends.
		if (sig != builtSig
				|| animating && time - lastGrowBuild >= REBUILD_DT
				|| !animating && lastGrowBuild >= 0f) {
			builtSig = sig;
			lastGrowBuild = animating ? time : -1f;
			rebuild(level, time);
		}

		if (quadCount <= 0) return;

		Camera cam = camera();
		SnowScript p = SnowScript.get();
		p.camera( cam );

		Matrix.setIdentity( matrix );
		p.uModel.valueM4( matrix );
		p.lighting(
				1f, 1f, 1f, 1f,
				0f, 0f, 0f, 0f
		);

		Blending.enable();
		Blending.setNormalMode();

		vertices.position(0);
		p.drawQuadSet(vertices, quadCount);
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void update() {
		super.update();

		// Self-cull when this blob is no longer the level's AerialRoots.
		Level level = Dungeon.level;
		// Removes this visual once the level is gone or holds a different AerialRoots blob.
		if (level == null || level.blobs.get(AerialRoots.class) != blob) {
			killAndErase();
		}
	}

}
