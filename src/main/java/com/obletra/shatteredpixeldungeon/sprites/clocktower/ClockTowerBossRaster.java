package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import Easing2.Interpolation;
import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;

import java.util.Arrays;
import java.util.Random;

/**
 * All coordinates taken by the public draw methods are world pixels; a buffer index is (y - 96) *
 * 368 + x, so a y below 96 or at 448 and above, or an x outside 0..367, is dropped silently by
 * blendPx and putPx.
 */
public class ClockTowerBossRaster {

    /**
     * Per-page parameters for the torrent, filled once by buildBookPageSwarm and only read
     * afterwards in draw3dBookPageTorrent: ang and dist give the direction and final distance from
     * the origin, delay and life the time window, hw, hh and bend the page size and fold depth,
     * rx0..rz0 the starting rotation and wrx..wrz how far it turns, swirl and fall the sideways
     * swing and the drop, and zOrd the sort key.
     */
    public static final class BookPageSpec {
        float rx0;
        float ry0;
        float rz0;
        float wrx;
        float wry;
        float wrz;
        float hw;
        float hh;
        float bend;
        float fall;
        float swirl;
        float zOrd;
        float dist;
        float ang;
        float life;
        float delay;
        /**
         * 2 for the fixed fan rows, 1 for the evenly spread band, 0 for the random back layer;
         * pages of tier 1 and 2 are allowed printed text lines.
         */
        int tier;
        /**
         * Passed to the page drawer as useHi, which pushes the spine further back and picks the
         * darker spine line.
         */
        boolean spread;

        /**
         * The int is not read; this constructor only delegates to the private one, leaving every
         * field at zero or false.
         */
        public BookPageSpec(int ignored) {
            this();
        }

        private BookPageSpec() {}
    }

	/**
	 * Fixed palette for the clock hands and hub, all with alpha 255, so putPx and blendPx write
	 * them fully opaque.
	 */
	private static final int C_DARK_IRON = rgba(28, 28, 36, 255);
	private static final int C_STONE_MID = rgba(134, 131, 138, 255);
	private static final int C_STONE_LT = rgba(161, 157, 159, 255);
	private static final int C_BRASS_DK = rgba(74, 63, 47, 255);
	private static final int C_BRASS_0 = rgba(107, 92, 67, 255);
	private static final int C_BRASS_1 = rgba(138, 120, 86, 255);
	private static final int C_BRASS_2 = rgba(168, 149, 109, 255);
	private static final int C_BRASS_HI = rgba(196, 178, 138, 255);
	private static final int C_BRASS_LIT = rgba(226, 223, 216, 255);

	/**
	 * Bridge-surface layer, row-major and 368 wide: world pixel (x, y) lives at (y - 96) * 368 +
	 * x. Zero is fully transparent.
	 */
	public final int[] groundPx = new int[368 * 352];
	/**
	 * Layer drawn over everything on the bridge, with the same layout as groundPx.
	 */
	public final int[] overPx = new int[368 * 352];

	/**
	 * True for pixels of solid bridge tiles in tile rows 6..27, widened by two pixels beside open
	 * gaps. Shadows, lights and the boss aura draw only where it is set, and shared chains are
	 * hidden under it.
	 */
	private final boolean[] solidBridgeMask = new boolean[368 * 352];
	/**
	 * Marks the open slits of grate tiles, where a chain running under the bridge still shows
	 * through.
	 */
	private final boolean[] grateSlotMask = new boolean[368 * 352];
	/**
	 * One flag per layout tile, 23 columns by up to 34 rows, for 'S' tiles; clock hand pixels over
	 * these tiles are skipped.
	 */
	private final boolean[] statueTileMask = new boolean[23 * 34];

	/**
	 * Ping-pong buffers for the act-one shadow blur; each shadow box is capped at 46 by 46 pixels,
	 * which fits in 48 * 48.
	 */
	private final float[] shadowBufA = new float[48 * 48];
	private final float[] shadowBufB = new float[48 * 48];

	/**
	 * Six page corners: the rotated 3D positions and their projected screen positions, written by
	 * the page drawers and read by computeNormal.
	 */
	private final float[] tmpX3 = new float[6], tmpY3 = new float[6], tmpZ3 = new float[6];
	private final float[] tmpX2 = new float[6], tmpY2 = new float[6];
	/**
	 * Polygon scratch for fillPoly callers, 64 points, the same size as scanHits.
	 */
	private final float[] polyX = new float[64], polyY = new float[64];
	/**
	 * Sorted x crossings of one scanline in fillPoly; a polygon of n edges gives at most n
	 * crossings.
	 */
	private final float[] scanHits = new float[64];
	/**
	 * Two-sided ribbon outlines: slots 0..n-1 run down one side and the mirrored slots run back up
	 * the other.
	 */
	private final float[] ribbonX = new float[64], ribbonY = new float[64];
	/**
	 * Lane points for the pen stream in drawPhase2ChainSnapAndStream, 18 of them used.
	 */
	private final float[] streamX = new float[24], streamY = new float[24];
	/**
	 * Act-one shadow state at t, t + 0.02 and t - 0.02, used to estimate velocity.
	 */
	private final float[] act1Cur = new float[4], act1Nxt = new float[4], act1Prv = new float[4];
	/**
	 * Left and right bridge edge x, written by bridgeEdgesPx.
	 */
	private final float[] chainEdgeLR = new float[2];
    // Reusable scratch for the shared chain curve evaluation.
	private final float[] chainPtA = new float[2], chainPtB = new float[2];
	/**
	 * Single-point output of rot3d and projBookPt, overwritten by every call.
	 */
	private final float[] rotTmp = new float[3];
	/**
	 * Output of computeNormal.
	 */
	private final float[] normTmp = new float[3];
	/**
	 * Out parameters of shadePageFacet: how squarely each half of the page faces the eye.
	 */
	private final float[] faceVisL = new float[1];
	private final float[] faceVisR = new float[1];

	/**
	 * Fixed at construction and sorted by zOrd, so every torrent frame draws the same 50 pages in
	 * the same order.
	 */
	private final BookPageSpec[] pageSwarm;

	/**
	 * The masks must exist before any draw, since almost every masked write reads solidBridgeMask;
	 * both steps run once here.
	 */
	public ClockTowerBossRaster() {
		buildGeometryMasks();
		pageSwarm = buildBookPageSwarm();
	}

	/**
	 * Routes one chain pixel by what lies under it: over an open gap it goes to overPx in
	 * overColor, over a grate slit to groundPx in groundColor, and over plain solid bridge it is
	 * not drawn, so a chain passing under the bridge vanishes except through the slits.
	 */
	private void blendDynamicSharedChainPx(int x, int y, int overColor, int groundColor) {
		int lx = x, ly = y - 96;
		// Out-of-range pixels would index outside the masks, so they are dropped before the
		// lookup.
		if (lx < 0 || lx >= 368 || ly < 0 || ly >= 352) return;
		int idx = ly * 368 + lx;
		if (!solidBridgeMask[idx]) {
			blendPx(overPx, x, y, overColor);
			return;
		}
		if (grateSlotMask[idx]) blendPx(groundPx, x, y, groundColor);
	}

	// source-over blend of an RGBA8888 color into the buffer
	private void blendPx(int[] buf, int x, int y, int color) {
		int lx = x, ly = y - 96;
		if (lx < 0 || lx >= 368 || ly < 0 || ly >= 352) return;
		// Alpha sits in the low byte; zero alpha changes nothing, and full alpha replaces the
		// pixel outright.
		int sa = color & 255;
		if (sa <= 0) return;
		int idx = ly * 368 + lx;
		if (sa >= 255) {
			buf[idx] = color;
			return;
		}
		int dst = buf[idx];
		int da = dst & 255;
		// An empty destination takes the source as it is, keeping its partial alpha instead of
		// mixing it with black.
		if (da == 0) {
			buf[idx] = color;
			return;
		}
		int sr = color >>> 24 & 255, sg = color >>> 16 & 255, sb = color >>> 8 & 255;
		int dr = dst >>> 24 & 255, dg = dst >>> 16 & 255, db = dst >>> 8 & 255;
		// Non-premultiplied over: outA = sa + da * (255 - sa) / 255. With da 255 and sa 128 that
		// is 127 + 128 = 255, and each channel becomes (dst * 127 + src * 128) / 255, an even mix.
		int outA = da * (255 - sa) / 255 + sa;
		if (outA <= 0) return;
		int outR = (dr * da * (255 - sa) / 255 + sr * sa) / outA;
		int outG = (dg * da * (255 - sa) / 255 + sg * sa) / outA;
		int outB = (db * da * (255 - sa) / 255 + sb * sa) / outA;
		// Integer rounding in the channel and alpha terms can push a channel slightly past 255,
		// hence the caps before packing.
		buf[idx] = rgba(Math.min(255, outR), Math.min(255, outG), Math.min(255, outB), Math.min(255, outA));
	}

	/**
	 * Draws onto groundPx everywhere except plain solid bridge: grate slits and open gaps take the
	 * pixel, so chain pieces under the bridge show only where the floor is open.
	 */
	private void blendUnderChainPx(int x, int y, int color) {
		int lx = x, ly = y - 96;
		if (lx < 0 || lx >= 368 || ly < 0 || ly >= 352) return;
		int idx = ly * 368 + lx;
		if (solidBridgeMask[idx] && !grateSlotMask[idx]) return;
		blendPx(groundPx, x, y, color);
	}

	/**
	 * The coordinate is divided by 16 into a tile index, and callers in this class pass y values,
	 * so the edges are chosen by tile row: rows 13..19 get the wide pair 126 and 242, every other
	 * row 142 and 226. For example y 248 is row 15.5, inside the wide band.
	 */
	public static void bridgeEdgesPx(float cxf, float[] out) {
		float tcx = cxf / 16f;
		if (tcx >= 13 && tcx < 20) {
			out[0] = 126f;
			out[1] = 242f;
		} else {
			out[0] = 142f;
			out[1] = 226f;
		}
	}

	/**
	 * Adds up to (95, 86, 64) scaled by intensity, a warm lift, capped per channel, with alpha
	 * kept. C_BRASS_HI at intensity 1 becomes (255, 255, 202).
	 */
	private static int brighten(int c, float intensity) {
		if (intensity <= 0.001f) return c;
		int r = c >>> 24 & 255, g = c >>> 16 & 255, b = c >>> 8 & 255, a = c & 255;
		r = Math.min(255, (int) (intensity * 95 + r));
		g = Math.min(255, (int) (intensity * 86 + g));
		b = Math.min(255, (int) (intensity * 64 + b));
		return rgba(r, g, b, a);
	}

	/**
	 * Builds 8 + 24 + 18 = 50 pages, exactly filling out. The fixed seed makes the swarm, and so
	 * every torrent, the same from run to run; reordering or adding any rng call reshuffles every
	 * later value.
	 */
	private BookPageSpec[] buildBookPageSwarm() {
		Random rng = new Random(20261204L);
		BookPageSpec[] out = new BookPageSpec[50];
		int i = 0;
		// Each row holds angle, distance, half width, half height, a spread flag (true above 0.5)
		// and delay.
		float[][] fanRaster = {
			{-0.82f, 118f, 6.2f, 4.8f, 1f, 0.00f},
			{-0.46f, 142f, 6.8f, 5.2f, 1f, 0.02f},
			{-0.18f, 162f, 7.2f, 5.4f, 1f, 0.01f},
			{ 0.08f, 168f, 7.4f, 5.6f, 1f, 0.03f},
			{ 0.34f, 154f, 6.6f, 5.0f, 1f, 0.02f},
			{ 0.64f, 134f, 6.0f, 4.6f, 0f, 0.04f},
			{-0.62f, 92f,  5.6f, 4.4f, 0f, 0.05f},
			{ 0.22f, 112f, 6.4f, 4.8f, 1f, 0.06f},
		};
		for (float[] row : fanRaster) {
			BookPageSpec p = new BookPageSpec();
			p.tier = 2;
			p.ang = row[0]; p.dist = row[1]; p.hw = row[2]; p.hh = row[3]; p.spread = row[4] > 0.5f; p.delay = row[5];
			p.life = 1.18f + randRange(rng, 0f, 0.22f);
			// The bend keeps its positive sign with probability 0.7 here, unlike the even odds of
			// randSign.
			p.bend = randRange(rng, 2.2f, 3.6f) * (rng.nextFloat() > 0.3f ? 1f : -1f);
			p.rx0 = randRange(rng, -1.2f, 1.2f); p.ry0 = randRange(rng, -1.5f, 1.5f);
			p.rz0 = p.ang + randRange(rng, -0.4f, 0.4f);
			p.wrx = randRange(rng, 5.2f, 9.2f) * randSign(rng); p.wry = randRange(rng, 6.0f, 11.0f) * randSign(rng);
			p.wrz = randRange(rng, 2.4f, 5.5f) * randSign(rng); p.swirl = randRange(rng, -14f, 14f);
			// zOrd 20..32 keeps every fan page above tier 1 (5..17) and tier 0 (-10..0) once
			// sorted.
			p.fall = randRange(rng, 6f, 14f); p.zOrd = 20f + randRange(rng, 0f, 12f);
			out[i++] = p;
		}
		for (int j = 0; j < 24; j++) {
			BookPageSpec p = new BookPageSpec();
			p.tier = 1;
			// u walks 0..1 across the 24 pages, so angles fan evenly from -1.12 to 1.06 rad with
			// ±0.07 jitter.
			float u = j / 23f;
			p.ang = lerp(-1.12f, 1.06f, u) + randRange(rng, -0.07f, 0.07f);
			float rBlend = randRange(rng, 68f, 148f);
			// Distance shrinks toward the sides: the factor is 1.12 at angle 0 and 0.82 at ±1, so
			// a draw of 100 lands at 112 or 82.
			p.dist = rBlend * (1.12f - Math.abs(p.ang) * 0.30f);
			p.delay = randRange(rng, 0f, 0.14f);
			p.life = randRange(rng, 0.88f, 1.28f);
			p.hw = randRange(rng, 3.6f, 5.2f); p.hh = randRange(rng, 3.0f, 4.3f);
			p.bend = randRange(rng, 1.4f, 2.8f) * randSign(rng);
			// Every third page (j 0, 3, 6, ...) gets the deeper fold.
			p.spread = j % 3 == 0;
			p.rx0 = randRange(rng, -3.1f, 3.1f); p.ry0 = randRange(rng, -3.1f, 3.1f);
			p.rz0 = p.ang + randRange(rng, -0.6f, 0.6f);
			p.wrx = randRange(rng, 6.5f, 12.5f) * randSign(rng); p.wry = randRange(rng, 7.0f, 13.5f) * randSign(rng);
			p.wrz = randRange(rng, 3.0f, 7.0f) * randSign(rng); p.swirl = randRange(rng, -18f, 18f);
			p.fall = randRange(rng, 8f, 20f); p.zOrd = 5f + randRange(rng, 0f, 12f);
			out[i++] = p;
		}
		for (int k = 0; k < 18; k++) {
			BookPageSpec p = new BookPageSpec();
			p.tier = 0;
			// Back layer: fully random angle, distance and rotation, smaller pages that start
			// later, live longer and fall faster.
			p.ang = randRange(rng, -1.35f, 1.25f);
			p.dist = randRange(rng, 42f, 126f);
			p.delay = randRange(rng, 0.04f, 0.24f);
			p.life = randRange(rng, 1.10f, 1.52f);
			p.hw = randRange(rng, 2.4f, 3.5f); p.hh = randRange(rng, 2.0f, 3.0f);
			p.bend = randRange(rng, 0.9f, 1.8f) * randSign(rng);
			p.spread = false;
			p.rx0 = randRange(rng, -3.1f, 3.1f); p.ry0 = randRange(rng, -3.1f, 3.1f);
			p.rz0 = randRange(rng, -3.1f, 3.1f);
			p.wrx = randRange(rng, 5.0f, 10.5f) * randSign(rng); p.wry = randRange(rng, 6.0f, 12.0f) * randSign(rng);
			p.wrz = randRange(rng, 2.5f, 6.0f) * randSign(rng); p.swirl = randRange(rng, -16f, 16f);
			p.fall = randRange(rng, 12f, 24f); p.zOrd = -10f + randRange(rng, 0f, 10f);
			out[i++] = p;
		}
		// Ascending zOrd puts tier 0 first and tier 2 last; the torrent draws in array order,
		// leaving the fan pages on top.
		Arrays.sort(out, ClockTowerBossRaster::compareBookPageSpecs);
		return out;
	}

	/**
	 * Each layout row must hold at least 23 characters and there may be at most 34 rows, or charAt
	 * or statueTileMask would go out of range.
	 */
	private void buildGeometryMasks() {
		String[] layout = ClockTowerBossLevel.layout();
		int tr = layout.length;
		for (int row = 0; row < tr; row++) {
			String line = layout[row];
			for (int col = 0; col < 23; col++) {
				char c = line.charAt(col);
				// Statues are recorded for every row, also those outside the pixel masks, because
				// the clock hand clipping works in world tile rows.
				if (c == 'S') statueTileMask[row * 23 + col] = true;
				// Only tile rows 6..27 have pixels in the 352-row masks.
				if (row < 6 || row >= 28) continue;
				// These characters count as solid bridge; '=' is both solid and a grate.
				boolean solidC = c == '.' || c == ',' || c == 'P' || c == 'S' || c == 'G' || c == '=';
				boolean grateC = c == '=';
				// Tile (col, row) covers mask pixels x from col * 16 and y from (row - 6) * 16.
				int py0 = (row - 6) * 16, px0 = col * 16;
				for (int dy = 0; dy < 16; dy++) {
					int wy = py0 + dy;
					for (int dx = 0; dx < 16; dx++) {
						int idx = wy * 368 + px0 + dx;
						if (solidC) solidBridgeMask[idx] = true;
						// Grate slits skip the top and bottom pixel rows of the tile, leaving a
						// one-pixel frame.
						if (!grateC || dy < 1 || dy > 14) continue;
						// Four two-pixel-wide vertical slits per grate tile, at x offsets 2-3,
						// 6-7, 10-11 and 13-14.
						boolean inSlot = (dx >= 2 && dx <= 3) || (dx >= 6 && dx <= 7) || (dx >= 10 && dx <= 11) || (dx >= 13 && dx <= 14);
						if (inSlot) grateSlotMask[idx] = true;
					}
				}
				if (!solidC) continue;
				// widen solid tiles by two pixels next to open gaps
				if (col > 0 && line.charAt(col - 1) == ' ')
					for (int dy = 0; dy < 16; dy++) {
						int wy = py0 + dy;
						// Bounds checks keep the widening inside the first column of the mask.
						if (px0 - 1 >= 0) solidBridgeMask[wy * 368 + px0 - 1] = true;
						if (px0 - 2 >= 0) solidBridgeMask[wy * 368 + px0 - 2] = true;
					}
				// col + 1 < 23 stops the neighbour read past the last column, and the checks below
				// keep the widening inside the mask.
				if (col + 1 < 23 && line.charAt(col + 1) == ' ')
					for (int dy = 0; dy < 16; dy++) {
						int wy = py0 + dy;
						if (px0 + 16 < 368) solidBridgeMask[wy * 368 + px0 + 16] = true;
						if (px0 + 17 < 368) solidBridgeMask[wy * 368 + px0 + 17] = true;
					}
			}
		}
	}

	/**
	 * NaN fails both comparisons and comes back as NaN.
	 */
	public static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	/**
	 * Unit normal of triangle i0, i1, i2 from tmpX3/tmpY3/tmpZ3, as the cross product of the edges
	 * i0→i1 and i0→i2; it goes to normTmp, so each call overwrites the last. A degenerate triangle
	 * divides by the 1e-5 floor and gives a near-zero vector instead of NaN.
	 */
	private void computeNormal(int i0, int i1, int i2) {
		float ax = tmpX3[i1] - tmpX3[i0], ay = tmpY3[i1] - tmpY3[i0], az = tmpZ3[i1] - tmpZ3[i0];
		float bx = tmpX3[i2] - tmpX3[i0], by = tmpY3[i2] - tmpY3[i0], bz = tmpZ3[i2] - tmpZ3[i0];
		float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		float len = Math.max(1e-5f, (float) Math.sqrt(nx * nx + ny * ny + nz * nz));
		nx /= len;
		ny /= len;
		nz /= len;
		normTmp[0] = nx;
		normTmp[1] = ny;
		normTmp[2] = nz;
	}

	/**
	 * Paper page folded at a spine down its middle: six corners, top row 0-2 and bottom row 3-5,
	 * with the middle column pushed back to zMid. Each corner is rotated by rx, ry, rz and
	 * projected with eye distance 68 and the divisor floored at 24, so a corner at z 0 keeps its
	 * size, one at z -68 halves, and nothing grows past 68 / 24 ≈ 2.8. Each half is flat shaded
	 * from its normal, the nearer half is painted last, and empire adds text lines on halves wide
	 * and square enough.
	 */
	private void draw3dWhiteBookPageTo(int[] buf, float cx, float cy, float hw, float hh, float hz, float rx, float ry, float rz, float intensity, boolean useHi, boolean empire) {
		// Nearly invisible pages are skipped entirely.
		if (intensity <= 0.04f) return;
		float it = clamp(intensity, 0f, 1f);
		int a255 = Math.round(255 * it);
		// useHi deepens the fold: the spine sits 45% of hz behind the page instead of 30%.
		float zMid = -hz * (useHi ? 0.45f : 0.30f);
		float[] corX = {-hw, 0, hw, -hw, 0, hw};
		float[] corY = {-hh, -hh, -hh, hh, hh, hh};
		float[] corZ = {hz, zMid, hz, hz, zMid, hz};
		for (int v = 0; v < 6; v++) {
			rot3d(corX[v], corY[v], corZ[v], rx, ry, rz, rotTmp, 0);
			tmpX3[v] = rotTmp[0];
			tmpY3[v] = rotTmp[1];
			tmpZ3[v] = rotTmp[2];
			float zEye = 68f;
			float s = zEye / Math.max(24f, zEye - tmpZ3[v]);
			tmpX2[v] = cx + tmpX3[v] * s;
			tmpY2[v] = cy + tmpY3[v] * s;
		}
		// The left half uses triangle 0-1-4 and the right half 1-2-5; these calls also fill
		// faceVisL and faceVisR, read just below.
		int shadeL = shadePageFacet(0, 1, 4, a255, faceVisL);
		int shadeR = shadePageFacet(1, 2, 5, a255, faceVisR);
		// both halves nearly edge-on: draw the page as a line
		if (Math.max(faceVisL[0], faceVisR[0]) < 0.16f) {
			// A dark 3 px line with a white 1 px core along the top edge, corner 0 to corner 2.
			drawThickLine(buf, tmpX2[0], tmpY2[0], tmpX2[2], tmpY2[2], rgba(28, 32, 46, a255), 3);
			drawThickLine(buf, tmpX2[0], tmpY2[0], tmpX2[2], tmpY2[2], rgba(255, 255, 255, a255), 1);
			return;
		}
		// Mean depth of each half's four corners; a larger z is nearer the eye, since the
		// projection grows with z.
		float dA = (tmpZ3[0] + tmpZ3[1] + tmpZ3[4] + tmpZ3[3]) * 0.25f;
		float dB = (tmpZ3[1] + tmpZ3[2] + tmpZ3[5] + tmpZ3[4]) * 0.25f;
		int outlineColor = BufferUtils2.alphaScaledRgba(a255, 0.88f, 26, 30, 42);
		// With showA the left half is nearer: the first pass then draws the right half and the
		// second pass the left, so the nearer half lands on top. Flipping this test would let the
		// back half cover the front.
		boolean showA = dA > dB;
		// paint the farther half first
		for (int faceOrder = 0; faceOrder < 2; faceOrder++) {
			boolean isBack = (faceOrder == 0) ? showA : !showA;
			if (!isBack) {
				polyX[0] = tmpX2[0]; polyX[1] = tmpX2[1]; polyX[2] = tmpX2[4]; polyX[3] = tmpX2[3];
				polyY[0] = tmpY2[0]; polyY[1] = tmpY2[1]; polyY[2] = tmpY2[4]; polyY[3] = tmpY2[3];
				fillQuad(buf, polyX, polyY, shadeL, outlineColor);
				// Text needs hw of at least 3.6, so small pages never get lines, and a half facing
				// the eye by more than 0.35.
				if (empire && hw >= 3.6f && faceVisL[0] > 0.35f)
					drawPageTextLines(buf, cx, cy, -hw * 0.72f, -hw * 0.20f, hh, hz * 0.50f, rx, ry, rz, a255);
			} else {
				polyX[0] = tmpX2[1]; polyX[1] = tmpX2[2]; polyX[2] = tmpX2[5]; polyX[3] = tmpX2[4];
				polyY[0] = tmpY2[1]; polyY[1] = tmpY2[2]; polyY[2] = tmpY2[5]; polyY[3] = tmpY2[4];
				fillQuad(buf, polyX, polyY, shadeR, outlineColor);
				if (empire && hw >= 3.6f && faceVisR[0] > 0.35f)
					drawPageTextLines(buf, cx, cy, hw * 0.20f, hw * 0.72f, hh, hz * 0.50f, rx, ry, rz, a255);
			}
		}
		// The spine line is drawn last so it stays visible over both halves.
		int edgeColor = useHi ? BufferUtils2.alphaScaledRgba(a255, 0.78f, 132, 140, 162) : BufferUtils2.alphaScaledRgba(a255, 0.50f, 168, 176, 194);
		drawThickLine(buf, tmpX2[1], tmpY2[1], tmpX2[4], tmpY2[4], edgeColor, 1);
	}


    /**
     * One leaf hinged on the spine at the book origin, running along y from -front to +front. peek
     * opens it: at 0 the free edge points straight along z at 0.92 * len, and toward π/2 it swings
     * out flat to the side dir. Corners go through projBookPt and the quad is filled into overPx;
     * for pages (book) opened past 0.25 rad, three seam lines run from 22% to 82% of the leaf.
     */
    private void drawBookLeaf(float cx,float cy,int dir,float peek,float len,float front,int fill,int edge,boolean book,int fade){
        float x1=dir*(float)Math.sin(peek)*len, z1=(float)Math.cos(peek)*len*0.92f;
        projBookPt(cx,cy,0,-front,0,rotTmp); polyX[0]=rotTmp[0]; polyY[0]=rotTmp[1];
        projBookPt(cx,cy,x1,-front,z1,rotTmp); polyX[1]=rotTmp[0]; polyY[1]=rotTmp[1];
        projBookPt(cx,cy,x1,+front,z1,rotTmp); polyX[2]=rotTmp[0]; polyY[2]=rotTmp[1];
        projBookPt(cx,cy,0,+front,0,rotTmp); polyX[3]=rotTmp[0]; polyY[3]=rotTmp[1];
        fillQuad(overPx,polyX,polyY,fill,edge);
        if(book && peek>0.25f){
            int seam=BufferUtils2.scaledAlphaColor(fade,0.62f,138,148,172);
            for(float sz:new float[]{-0.48f,0f,0.48f}){
                float sy=front*sz;
                float p0x,p0y;
                projBookPt(cx,cy,x1*0.22f,sy,z1*0.22f,rotTmp); p0x=rotTmp[0]; p0y=rotTmp[1];
                projBookPt(cx,cy,x1*0.82f,sy,z1*0.82f,rotTmp);
                drawThickLine(overPx,p0x,p0y,rotTmp[0],rotTmp[1],seam,1);
            }
        }
    }
    /** Draws a tapered glowing ribbon along a polyline onto the ground layer. */
    private void drawEmergenceWakeRibbon(float[] xs,float[] ys,int n,float a,float time,
                                         int mr,int mg,int mb,int cr,int cg,int cb,int jr,int jg,int jb,float width){
        // Fewer than two points or near-zero alpha draw nothing.
        if(n<2 || a<=0.015f) return;
        float minX=xs[0], maxX=xs[0], minY=ys[0], maxY=ys[0];
        for(int i=1;i<n;i++){ if(xs[i]<minX)minX=xs[i]; if(xs[i]>maxX)maxX=xs[i]; if(ys[i]<minY)minY=ys[i]; if(ys[i]>maxY)maxY=ys[i]; }
        // Scan box: the bounds of the points padded by the width plus 2, clipped to the buffer.
        int pad=(int)Math.ceil(width)+2;
        int x0=Math.max(0,(int)Math.floor(minX)-pad), x1=Math.min(367,(int)Math.ceil(maxX)+pad);
        int y0=Math.max(96,(int)Math.floor(minY)-pad), y1=Math.min(447,(int)Math.ceil(maxY)+pad);
        // bt is measured in segments, not length: with n 5, the middle of the second segment gives
        // (1 + 0.5) / 4 = 0.375 whatever the segment lengths are.
        float invSeg=1f/(n-1);
        for(int py=y0;py<=y1;py++){
            float sf=py+0.5f;
            for(int px=x0;px<=x1;px++){
                float sc=px+0.5f;
                float best=1e9f, bt=0f;
                // Brute-force nearest point over every segment for every pixel, so the cost grows
                // with box area times n.
                for(int i=0;i<n-1;i++){
                    float sax=xs[i],say=ys[i],sbx=xs[i+1],sby=ys[i+1];
                    float dx=sbx-sax,dy=sby-say;
                    float l2=dx*dx+dy*dy;
                    float t;
                    // Projection of the pixel onto the segment, clamped to 0..1; a segment shorter
                    // than 0.01 px, or a NaN length, snaps to its start instead of dividing by
                    // zero.
                    if(!(l2>0.0001f)||(t=((sc-sax)*dx+(sf-say)*dy)/l2)<0f) t=0f; else if(t>1f) t=1f;
                    float qx=sax+dx*t,qy=say+dy*t;
                    float ex=sc-qx,ey=sf-qy,d2=ex*ex+ey*ey;
                    if(d2<best){ best=d2; bt=((i+t)*invSeg); }
                }
                // The radius grows from 1 px at the first point to width at the last; at bt 0.5
                // with width 7.4 it is about 1 + 6.4 * 0.483 ≈ 4.1.
                float r=lerp(1f,width,(float)Math.pow(bt,1.05f));
                if(best>=r*r) continue;
                float dist=(float)Math.sqrt(best);
                // edge is 1 on the line and 0 at the rim.
                float edge=1f-(dist/r);
                float core=(float)Math.pow(edge,1.22f);
                // head is 0 at the start and ramps in over the first 28% of the ribbon; tail dims
                // the last 10% by up to 14%.
                float head=smootherstep(bt/0.28f)*(float)Math.pow(bt,0.85f);
                float tail=1f-smootherstep((bt-0.90f)/0.10f)*0.14f;
                float pulse=(float)Math.sin(dist*0.38f+(14.0f*bt-6.0f*time))*0.10f+0.90f;
                // Alpha is capped at 0.84, so the wake stays translucent, and byte alphas of 4 or
                // less are skipped.
                float aa=clamp(a*head*tail*core*pulse,0f,0.84f);
                int out=Math.round(aa*255.0f);
                if(out<=4) continue;
                int rr,gg,bb;
                // The outer half blends from the m colour at the rim to the c colour, the inner
                // half from c to the j colour on the line.
                if(edge<0.5f){ float q=edge/0.5f; rr=Math.round(lerp(mr,cr,q)); gg=Math.round(lerp(mg,cg,q)); bb=Math.round(lerp(mb,cb,q)); }
                else{ float q=(float)Math.pow((edge-0.5f)/0.5f,1.20f); rr=Math.round(lerp(cr,jr,q)); gg=Math.round(lerp(cg,jg,q)); bb=Math.round(lerp(cb,jb,q)); }
                blendPx(groundPx,px,py,rgba(rr,gg,bb,out));
            }
        }
    }

    /**
     * One chain link as a small pixel grid aligned to the unit tangent (tx, ty): an even type
     * gives an open 7 by 5 link with a hole in its middle, an odd type a solid 5 by 3 bar, and
     * callers pass the link index so the two alternate. Colours come from mixRgb with the tint and
     * the heat, mix and glow weights. layer picks the target: 0 straight into overPx, 1 into
     * groundPx except under plain solid bridge, 2 routed per pixel by blendDynamicSharedChainPx
     * with a second palette for ground pixels.
     */
    private void drawForgedLink(int layer,float ox,float oy,float tx,float ty,int type,int dr,int dg,int db,float heat,float mix,float glow,float a){
        boolean blue=layer==1;
        int core=BufferUtils2.scaledAlphaColor(a,255f,8,10,16);
        int edgeMid=mixRgb(44,50,64,dr,dg,db,heat*0.18f,mix,glow*0.15f,a);
        // Layer 1 uses a cooler, darker base for the body and highlight.
        int coreDark=mixRgb(blue?112:140,blue?122:152,blue?142:176,dr,dg,db,heat*0.36f,mix,glow*0.45f,a);
        int coreHi=mixRgb(blue?192:228,blue?202:238,blue?224:254,dr,dg,db,heat*0.52f,mix,glow*0.85f,a);
        // Layer 2 blends a second palette for the shared-chain pixels.
        int edgeMidDyn=layer==2?mixRgb(36,40,52,dr,dg,db,heat*0.14f,0.78f,glow*0.12f,a):edgeMid;
        // These three are the colours a layer-2 pixel gets when it lands in a grate slit on
        // groundPx; other layers reuse the normal set.
        int coreDarkDyn=layer==2?mixRgb(96,106,126,dr,dg,db,heat*0.28f,0.78f,glow*0.35f,a):coreDark;
        int coreHiDyn=layer==2?mixRgb(166,176,198,dr,dg,db,heat*0.42f,0.78f,glow*0.65f,a):coreHi;
        if((type&1)==0){
            for(int i=-3;i<=3;i++) for(int j=-2;j<=2;j++){
                // Skips the hole (|i| ≤ 1 on the centre line) and the four corners, leaving a
                // rounded ring.
                if(Math.abs(i)<=1&&j==0) continue; if(Math.abs(i)==3&&Math.abs(j)==2) continue;
                float sx=ox+i*tx, sy=oy+i*ty;
                int xx0=BufferUtils2.mulAddToInt(-ty,j,sx), yy0=BufferUtils2.mulAddToInt(tx,j,sy);
                int c0, c1;
                // Outer ring dark, row -1 highlight, row +1 mid edge, and the two remaining
                // centre-row cells at |i| 2 in the dark body colour.
                if(Math.abs(i)==3||Math.abs(j)==2){c0=c1=core;}
                else if(j==-1){c0=coreHi;c1=coreHiDyn;}
                else if(j==1){c0=edgeMid; c1=edgeMidDyn;}
                else{c0=coreDark; c1=coreDarkDyn;}
                if(layer==2) blendDynamicSharedChainPx(xx0,yy0,c0,c1);
                else if(layer==1) blendUnderChainPx(xx0,yy0,c0);
                else blendPx(overPx,xx0,yy0,c0);
            }
        }else{
            for(int i=-2;i<=2;i++) for(int j=-1;j<=1;j++){
                float sx=ox+i*tx, sy=oy+i*ty;
                int xx0=BufferUtils2.mulAddToInt(-ty,j,sx), yy0=BufferUtils2.mulAddToInt(tx,j,sy);
                // Same banding on the smaller bar: dark ends, then highlight, body and edge rows.
                int c0=Math.abs(i)==2?core:(j==-1?coreHi:(j==0?coreDark:edgeMid));
                int c1=Math.abs(i)==2?core:(j==-1?coreHiDyn:(j==0?coreDarkDyn:edgeMidDyn));
                if(layer==2) blendDynamicSharedChainPx(xx0,yy0,c0,c1);
                else if(layer==1) blendUnderChainPx(xx0,yy0,c0);
                else blendPx(overPx,xx0,yy0,c0);
            }
        }
    }

    /**
     * Soft elliptical shadow for one of the two act-one shadows at time t: the ellipse is
     * stretched by the speed and direction of a finite-difference velocity, blurred through
     * shadowBufA/B, normalised to its peak and blended onto groundPx only where the bridge is
     * solid. depth < 0 picks the left one.
     */
    private void drawOneAct1Shadow(float t,int depth,float a){
        evalAct1State(t,depth,act1Cur);
        // NaN x means t is outside the glide window.
        if(Float.isNaN(act1Cur[0])||act1Cur[3]*a<=0.01f) return;
        evalAct1State(t+0.020f,depth,act1Nxt);
        evalAct1State(t-0.020f,depth,act1Prv);
        float vx,vy;
        // Central difference when both neighbours exist, one-sided near the window edges, and zero
        // velocity if neither does.
        if(!Float.isNaN(act1Nxt[0])&&!Float.isNaN(act1Prv[0])){
            vx=(act1Nxt[0]-act1Prv[0])/(2*0.020f); vy=(act1Nxt[1]-act1Prv[1])/(2*0.020f);
        }else if(!Float.isNaN(act1Nxt[0])){
            vx=(act1Nxt[0]-act1Cur[0])/0.020f; vy=(act1Nxt[1]-act1Cur[1])/0.020f;
        }else if(!Float.isNaN(act1Prv[0])){
            vx=(act1Cur[0]-act1Prv[0])/0.020f; vy=(act1Cur[1]-act1Prv[1])/0.020f;
        }else{ vx=vy=0f; }
        float stretch=act1Cur[2], pulse=a*act1Cur[3];
        // Speed is normalised so 14 tiles per unit of t or more counts as full.
        float speedN=clamp((float)Math.hypot(vx,vy)/14.0f,0f,1f);
        // +1 for purely horizontal motion, -1 for purely vertical, 0 on a diagonal.
        float dominance=(Math.abs(vx)-Math.abs(vy))/(Math.abs(vx)+Math.abs(vy)+0.0001f);
        dominance=clamp(dominance,-1f,1f);
        float radialLen=clamp(stretch-1.0f,0.0f,1.0f);
        float targetLen=lerp(1.0f,1.24f,radialLen);
        // Horizontal motion widens x by up to 14% and narrows y by up to 5%; vertical motion
        // lengthens y by up to 22% and thins x by up to 6%.
        float sx=(1.0f+Math.max(0f,dominance)*(0.14f*speedN)-Math.max(0f,-dominance)*(speedN*0.06f))*(targetLen*0.56f);
        float sy=(1.0f+Math.max(0f,-dominance)*(speedN*0.22f)-Math.max(0f,dominance)*(speedN*0.05f))*(targetLen*0.60f);
        // Leans against horizontal motion by up to ±0.22, plus a fixed ±0.07 by side.
        float shear=clamp(-vx/36.0f,-0.22f,0.22f)+(depth<0?-0.07f:0.07f);
        // Radii in pixels; at rest (stretch 1, no speed) sx 0.56 and sy 0.60 give rx 7.4 and ry
        // 8.8.
        float rx=sx/0.56f*7.4f,ry=sy/0.60f*8.8f;
        // Box size is the ellipse span plus the shear plus 12, capped at 46 so w * h fits the 48 *
        // 48 buffers. At rest with shear 0.07: ceil(14.8 + 1.23) + 12 = 29 wide and ceil(17.6) +
        // 12 = 30 tall.
        int side0=(int)Math.ceil(rx*2.00f+Math.abs(shear)*ry*2.00f)+12;
        if(side0>46)side0=46;
        int halfW=side0, halfH=(int)Math.ceil(ry*2.00f)+12;
        if(halfH>46)halfH=46;
        int w=halfW,h=halfH;
        // Only the used w * h prefix is cleared, laid out w wide.
        for(int i=0;i<w*h;i++)shadowBufA[i]=0f;
        float ox=(w)*0.5f,oy=(h)*0.5f;
        float wobble=(float)Math.sin(t*11f+(depth<0?0f:1.7f))*0.10f;
        // A three-pixel border stays empty so the blur has room to spread before reaching the
        // edges.
        for(int py=3;py<h-3;py++){ float ny=(py-oy)/ry; float jag=(py-oy)*shear;
            // The lower half widens and wobbles, the upper half narrows slightly.
            float scale=ny>0?wobble*ny+(0.15f*ny+1.0f):0.94f-ny*0.06f;
            for(int px=3;px<w-3;px++){
                float nx=(px-ox-jag)/(rx*scale);
                if(ny*ny+nx*nx<=1.0f) shadowBufA[py*w+px]=1f;
            }
        }
        // A longer stretch gets one more blur pass.
        int diffPasses=stretch>1.30f?3:2;
        for(int spread=0;spread<diffPasses;spread++){
            for(int i=0;i<w*h;i++)shadowBufB[i]=0f;
            // Separable [1 2 1] / 4 blur: horizontal from A into B, then vertical from B back into
            // A.
            for(int py=0;py<h;py++) for(int px=1;px<w-1;px++){
                int idx=py*w+px;
                shadowBufB[idx]=(shadowBufA[idx-1] + 2f*shadowBufA[idx] + shadowBufA[idx+1])*0.25f;
            }
            for(int py=1;py<h-1;py++) for(int px=0;px<w;px++){
                int idx=py*w+px;
                shadowBufA[idx]=(shadowBufB[idx-w] + 2f*shadowBufB[idx] + shadowBufB[idx+w])*0.25f;
            }
        }
        // mean ends up holding the peak value, not an average; dividing by it makes the darkest
        // shadow pixel 1.
        float mean=0f; for(int i=0;i<w*h;i++){ if(shadowBufA[i]>mean)mean=shadowBufA[i]; }
        // The 0.01 floor avoids dividing by zero for an empty box.
        float invMax=1.0f/Math.max(0.01f,mean);
        // Tile position times 16 gives pixels, minus half the box so the shadow centres on it.
        int tx0=Math.round(act1Cur[0]*16.0f - ox), ty0=Math.round(act1Cur[1]*16.0f - oy);
        for(int py=0;py<h;py++){
            int ty=ty0+py-96; if(ty<0||ty>=352)continue;
            for(int px=0;px<w;px++){
                int tx=tx0+px;
                float s=shadowBufA[py*w+px]*invMax; if(s<=0.025f)continue;
                if(tx<0||tx>=368)continue;
                if(!solidBridgeMask[ty*368+tx])continue; // Shadow only lands on solid bridge pixels.
                // Strength 1 and pulse 1 give 152; the cap of 162 only matters when alpha is above
                // about 1.07.
                int ta=Math.min(162,Math.round(s*pulse*152f)); if(ta<=3)continue;
                blendPx(groundPx,tx,ty+96,rgba(8,10,18,ta));
            }
        }
    }

    /**
     * Hand from (cx, cy) at angleDeg, where 0 points up and angles turn clockwise on screen since
     * y grows down, running from 8 px out to len. At each step a cross-section of half width about
     * w + 1 is written with putPx, opaque, tapering from wBase to wTip with a swelling near 72% of
     * the length; pixels in statue tiles are skipped, and a dark iron pixel offset by (1, 1) is
     * laid within 33.5 px of the centre.
     */
    private void drawOneClockHand(int[] px,float cx,float cy,float angleDeg,float len,float wBase,float wTip,float fade){
        double rad=Math.toRadians((double)angleDeg-90.0); float c=(float)Math.cos(rad), s=(float)Math.sin(rad);
        int steps=(int)len;
        for(int i=8;i<=steps;i++){
            float t=(i-8f)/Math.max(1f,len-8f); float w=wTip*t+(1f-t)*wBase;
            // Between t 0.64 and 0.80 the width gains a triangle peaking at 1.7 at t 0.72.
            if(t>=0.64f&&t<=0.80f){ w+=(1f-Math.abs(t-0.72f)/0.08f)*1.7f; }
            int hw=(int)(w+1f);
            for(int j=-hw;j<=hw;j++){
                int x0=BufferUtils2.mulAddToInt(-s,j,cx+c*i), y0=BufferUtils2.mulAddToInt(c,j,cy+s*i);
                // Tile lookup in world tiles against the full layout grid, so statues clip the
                // hand on any row.
                int xt=x0/16, yt=y0/16; if(xt>=0&&xt<23&&yt>=0&&yt<34&&statueTileMask[yt*23+xt])continue;
                float d=Math.abs(j);
                if(d>w)continue;
                if(Math.hypot(x0+1-cx,y0+1-cy)<33.5) putPx(px,x0+1,y0+1,C_DARK_IRON);
                // Core pixels, within w - 1 but at least 0.6, get the brighter brass on the j ≤ 0
                // side and a darker brass beyond, both lifted by fade; the fringe is the dark
                // brass.
                int col=d<=Math.max(0.6f,w-1f)?brighten(j<=0?C_BRASS_HI:C_BRASS_2,fade):brighten(C_BRASS_DK,0.4f*fade);
                putPx(px,x0,y0,col);
            }
        }
    }



    /**
     * Three faint lines at -42%, 0 and +42% of spread (the page half height), from startX to endX
     * at depth z; each endpoint is rotated and projected exactly like the page corners, so the
     * lines stay on the paper.
     */
    private void drawPageTextLines(int[] px,float cx,float cy,float startX,float endX,float spread,float z,float yaw,float pitch,float roll,int fade){
        int col=BufferUtils2.scaledAlphaColor(fade,0.65f,146,154,174);
        for(float fy:new float[]{-0.42f,0f,0.42f}){
            float d=fy*spread; float x0,y0,x1,y1; rot3d(startX,d,z,yaw,pitch,roll,rotTmp,0); float f0=68f/Math.max(24f,68f-rotTmp[2]); x0=cx+rotTmp[0]*f0; y0=cy+rotTmp[1]*f0;
            rot3d(endX,d,z,yaw,pitch,roll,rotTmp,0); float f1=68f/Math.max(24f,68f-rotTmp[2]); x1=cx+rotTmp[0]*f1; y1=cy+rotTmp[1]*f1;
            drawThickLine(px,x0,y0,x1,y1,col,1);
        }
    }


    /* === page torrent === */

    public void draw3dBookPageTorrent(float originX, float originY, float t) {
        // The longest-lived page, a tier-0 one with delay 0.24 * 1.25 and life 1.52 * 1.35, ends
        // near 2.35, the cut-off here.
        if (t < 0f || t > 2.35f) return;
        // For the first 0.36, seven light streaks push out from the origin along the arms and
        // fade; each arm row holds angle, start radius and end radius.
        if (t < 0.36f) {
            float k = t / 0.36f, breath = 1f - smootherstep(k), push = easeOutExpo(k);
            float[][] arms = {{-0.92f,14,52},{-0.54f,16,68},{-0.2f,18,78},{0.08f,18,82},{0.36f,16,72},{0.68f,14,58},{0.96f,12,44}};
            for (float[] a : arms) {
                // r1 eases out with easeOutExpo, so most of the push happens early.
                float r0 = lerp(a[1], a[2] * 0.45f, k), r1 = lerp(a[1] + 18f, a[2], push);
                float ca = (float) Math.cos(a[0]), sa = (float) Math.sin(a[0]);
                float cx = originX + 6, cy = originY + 4, wa = 1.25f, wr = 0.92f;
                float s0x = Interpolation.scaledAdd(ca, r0, wa, cx), s0y = Interpolation.scaledAdd(sa, r0, wr, cy);
                float s1x = Interpolation.scaledAdd(ca, r1, wa, cx), s1y = Interpolation.scaledAdd(sa, r1, wr, cy);
                int glow = Math.round(210f * breath);
                // Arms within 0.4 rad of pointing right are drawn 2 px wide.
                if (glow > 14) drawThickLine(overPx, s0x, s0y, s1x, s1y, rgba(238, 244, 255, glow), Math.abs(a[0]) < 0.4f ? 2 : 1);
            }
        }
        for (BookPageSpec p : pageSwarm) {
            // Life is stretched by 1.35 and delay by 1.25 against the spec values.
            float life = p.life * 1.35f, age = t - p.delay * 1.25f;
            if (age < 0 || age > life) continue;
            // kk closes in fast: at age 0.5 it is 1 - e^-2.1 ≈ 0.88 of the final distance.
            float k = age / life, kk = 1f - (float) Math.exp(-age * 4.2f);
            float ang = p.ang, cx = originX + 6, cy = originY + 4;
            float R = p.dist * kk, wa = 1.24f, wr = 0.92f;
            float sx = Interpolation.scaledAdd((float) Math.cos(ang), R, wa, cx);
            float sy = Interpolation.scaledAdd((float) Math.sin(ang), R, wr, cy);
            // The swing grows with k, so pages wobble more as they age, sideways to their
            // direction of travel.
            float swing = p.swirl * (float) Math.sin(age * 3.6f + p.rx0) * (float) Math.pow(k, 1.15f);
            sx = BufferUtils2.scaledSubtract((float) Math.sin(ang), swing, 0.45f, sx);
            sy = Interpolation.scaledAdd((float) Math.cos(ang), swing, 0.45f, sy);
            // The fall accelerates as k^1.6.
            sy += p.fall * 1.25f * (float) Math.pow(k, 1.6f);
            float pop = smootherstep(age / 0.10f);
            // Pops in over the first 0.1 of age and fades from 62% of life to the end.
            float fade = pop * (1f - smootherstep((k - 0.62f) / 0.38f));
            float scl = lerp(0.55f, 1f, smootherstep(age / 0.10f));
            float unf = Interpolation.rampScale(k, 0.3f, 0.95f, age);
            float srx = p.rx0 + p.wrx * unf, sry = p.ry0 + p.wry * unf, srz = p.rz0 + p.wrz * unf;
            float bend = Interpolation.biasScale((float) Math.sin(age * 5.8f + p.ry0), 0.35f, 0.75f, p.bend);
            // Spread pages get the deeper fold; tiers 1 and 2 may show text lines.
            draw3dWhiteBookPage(sx, sy, p.hw * scl, p.hh * scl, bend * scl, srx, sry, srz, fade, p.spread, p.tier >= 1);
        }
    }

    /* === 3D paper page === */

    public void draw3dWhiteBookPage(float x, float y, float w, float h, float tilt, float wx, float wy, float wz, float a, boolean spread, boolean flagged) {
        // Public entry that always targets overPx; ground-layer pages call draw3dWhiteBookPageTo
        // directly.
        draw3dWhiteBookPageTo(overPx, x, y, w, h, tilt, wx, wy, wz, a, spread, flagged);
    }

    /* === shadows === */

    public void drawAct1NaturalShadows(float cx, float alpha) {
        // cx is used as the time t for both shadows, left (-1) then right (1).
        if (alpha <= 0.01f) return;
        drawOneAct1Shadow(cx, -1, alpha);
        drawOneAct1Shadow(cx,  1, alpha);
    }

    /* === page tide === */

    public void drawCombatPageTide(int prevCell, int curCell, float t, boolean flagged) {
        // Tide of 32 pages sweeping right across the bridge while t is below 1.1, pushed aside
        // around the previous and current cells. Cells index a 23-wide grid (col = cell % 23, row
        // = cell / 23); a cell of 0 or less counts as none and is placed at -999 so it never
        // pushes.
        if (t < 0 || t >= 1.1f) return;
        // Without a previous cell the pages start around row 16.
        int baseRow = prevCell > 0 ? prevCell / 23 : 16;
        float pcx = prevCell > 0 ? (prevCell % 23 + 0.5f) * 16 : -999;
        float pcy = prevCell > 0 ? (prevCell / 23 + 0.5f) * 16 : -999;
        float ccx = curCell > 0 ? (curCell % 23 + 0.5f) * 16 : -999;
        float ccy = curCell > 0 ? (curCell / 23 + 0.5f) * 16 : -999;
        for (int i = 0; i < 32; i++) {
            // Ten start times 0.022 apart, each page alive for 0.72.
            float ph = t - (i % 10) * 0.022f;
            if (ph < 0 || ph > 0.72f) continue;
            float startY = Interpolation.cellOffset(baseRow - 1 + i % 3, 0.5f, 16f, i * 7 % 11 - 5f);
            float cy = startY + (float) Math.sin(ph * 9.5f + i) * 2f;
            // Edges are looked up for the page's own row; pages start just right of the left edge,
            // spaced 3.5 px by i % 4.
            bridgeEdgesPx(cy, chainEdgeLR);
            float cx = chainEdgeLR[0] + 2 + (i % 4) * 3.5f;
            float endX = chainEdgeLR[1] + 16;
            float px2 = Interpolation.driftX(i % 5, 16f, 196f, ph, cx);
            // Pages carried more than 16 px past the right edge are dropped.
            if (px2 > endX) continue;
            float nx = px2, ny = cy;
            float th = 3.6f + (i % 3) * 0.5f, tv = 2.8f + (i & 1) * 0.5f;
            boolean tilt = i % 5 == 0;
            float tilt2 = 1.5f;
            // push pages away from the previous and current cells
            float dPr = (float) Math.hypot(nx - pcx, ny - pcy);
            // Within 13.5 px of a cell a page is pushed away vertically by 1.2 times the overlap:
            // a page 5 px straight below the centre moves down by (13.5 - 5) * 1.2 = 10.2.
            if (dPr < 13.5f) ny += (13.5f - dPr) * (ny >= pcy ? 1.2f : -1.2f);
            float dCu = (float) Math.hypot(nx - ccx, ny - ccy);
            if (dCu < 13.5f) ny += (13.5f - dCu) * (ny >= ccy ? 1.2f : -1.2f);
            float seal = smoothstep(ph / 0.07f);
            // Fades in over ph 0.07 and out across 20 px starting 4 px before the right edge.
            float edgeFade = seal * (1f - smootherstep((nx - (chainEdgeLR[1] - 4f)) / 20f));
            // flagged pages are inked at 0.92; white pages with i % 5 == 0 get the deeper fold.
            if (flagged) drawInked3dBookPage(nx, ny, th, tv, tilt2, 9f * ph + i, i * 0.7f + -ph * 11f, 0.1f, edgeFade, 0.92f);
            else draw3dWhiteBookPage(nx, ny, th, tv, tilt2, 8f * ph + i, i * 0.7f + -ph * 10f, 0.1f, edgeFade, tilt, false);
        }
    }

    /* === directional lighting === */

    public void drawDirectionalBridgeLight(float srcX, float srcY, int r, int g, int b, float strength, float reach) {
        // Round light of radius reach around (srcX, srcY), blended only on solid bridge pixels;
        // alpha falls with the square of (1 - distance / reach).
        if (strength <= 0.02f) return;
        int minY = Math.max(96, (int) (srcY - reach)), maxY = Math.min(447, (int) (srcY + reach));
        int minX = Math.max(0, (int) (srcX - reach)), maxX = Math.min(367, (int) (srcX + reach));
        float rInv = 1f / reach;
        for (int y = minY; y <= maxY; y++) {
            int base = (y - 96) * 368;
            // The loop body is an if/else: off-bridge pixels continue, the rest are lit.
            for (int x = minX; x <= maxX; x++)
                if (!solidBridgeMask[base + x]) continue;
            else {
                float dx = x - srcX, d = (float) Math.hypot(dx, y - srcY) * rInv;
                if (d >= 1f) continue;
                float ftall = 1f - d;
                // At half the reach with strength 1: 0.25 * 72 = 18. The cap of 96 only applies
                // above strength 1.33.
                int alpha = Math.min(96, Math.round(ftall * ftall * strength * 72f));
                if (alpha > 4) blendPx(groundPx, x, y, rgba(r, g, b, alpha));
            }
        }
    }

    /* === bridge tricks === */

    public void drawBindingFoldBlade(float cx, float y0, float y1, float t, int dir) {
        // White blade at cx from y0 toward y1 for t in (0, 1): the head (reach) shoots out fast
        // and the back end (start) follows from t 0.24 up to 62% of the span, with a wavy centre
        // line cur and a sideways bulge sway. Pass one fills the left half; pass two fills the
        // right half in pale blue, plus the centre line and, before t 0.72, a rim line.
        if (t <= 0 || t >= 1f) return;
        float life = 1f - smootherstep((t - 0.28f) / 0.72f);
        // Fades from t 0.28; once fill drops to 14 or less nothing is drawn.
        int fill = Math.round(248f * life), edge = Math.round(210f * life);
        if (fill <= 14) return;
        float reach = easeOutExpo(clamp(t / 0.52f, 0f, 1f));
        float start = smootherstep(clamp((t - 0.24f) / 0.76f, 0f, 1f)) * 0.62f;
        // 15 samples per side; the polygon uses 2n + 2 = 30 points, well inside polyX.
        int n = 14;
        for (int i = 0; i <= n; i++) {
            float u = (float) i / n, yv = lerp(start, reach, u), y = lerp(y0, y1, yv);
            float cur = (float) Math.sin(u * Math.PI) * 1.8f * (float) Math.sin(t * 6f + (dir * 1.7f + yv * 10.5f));
            float rn = 0.45f + u * 0.75f;
            float sway = Interpolation.rampScale(t, 0.25f, 1f, rn * (float) Math.pow(Math.sin(u * Math.PI), 0.68) * 4.6f);
            polyX[i] = cx + cur - sway; polyY[i] = y;
            // The mirror index 2n + 1 - i runs the second side backwards so the outline closes
            // without crossing.
            polyX[2 * n + 1 - i] = cx + cur; polyY[2 * n + 1 - i] = y;
        }
        fillPoly(overPx, polyX, polyY, 2 * n + 2, rgba(244, 249, 255, fill), rgba(0x26, 0x30, 0x48, edge));
        // The samples are computed again and polyX is rebuilt, this time for the right half.
        float lx0 = cx, ly0 = y0, rx0 = cx, ry0 = y0;
        for (int i = 0; i <= n; i++) {
            float u = (float) i / n, yv = lerp(start, reach, u), y = lerp(y0, y1, yv);
            float cur = (float) Math.sin(u * Math.PI) * 1.8f * (float) Math.sin(t * 6f + (dir * 1.7f + yv * 10.5f));
            float rn = 0.45f + u * 0.75f;
            float sway = Interpolation.rampScale(t, 0.25f, 1f, rn * (float) Math.pow(Math.sin(u * Math.PI), 0.68) * 4.6f);
            polyY[i] = y; polyX[i] = cx + cur;
            polyX[2 * n + 1 - i] = cx + cur + sway; polyY[2 * n + 1 - i] = y;
            if (i > 0) {
                drawThickLine(overPx, lx0, ly0, cx + cur, y, rgba(0xff, 0xff, 0xff, fill), 1);
                if (t < 0.72f) { float rim = (float) Math.sin(yv * 18f + dir) * 5.2f * (float) Math.sin(u * Math.PI);
                    drawThickLine(overPx, rx0, ry0, cx + rim, y, BufferUtils2.rgbaAlphaProduct(life, 175f, 214, 236, 255), 1); rx0 = cx + rim; ry0 = y; }
            } else { rx0 = cx; ry0 = y; }
            lx0 = cx + cur; ly0 = y;
        }
        fillPoly(overPx, polyX, polyY, 2 * n + 2, rgba(0xb0, 0xca, 0xee, edge), rgba(0x26, 0x30, 0x48, edge));
    }

    /* === snap animation === */

    public void drawBrokenChainTail(float x, float y, int dir, float streak, float t) {
        // Seven links hanging from (x, y) after a break: as out rises with streak, fully by 0.65,
        // the lean toward -dir shrinks and the drop grows from 5 to 28 px, while t drives a sine
        // wobble along the tail.
        int n = 7;
        float out = easeOutExpo(clamp(streak / 0.65f, 0f, 1f));
        for (int i = 0; i < n; i++) {
            float a = i / (float) n, b = (i + 1) / (float) n;
            float wob = 5.2f * t;
            float s0 = Interpolation.scaledAdd(a * 13.0f, -dir, 1f - out, Interpolation.scaledAdd(a, 3.2f, (float) Math.sin(wob - a * 2.8f), x));
            float s1 = 13.0f * b * -dir * (1f - out) + Interpolation.scaledAdd(b, 3.2f, (float) Math.sin(wob - 2.8f * b), x);
            float sy0 = y + a * (5f + 23f * out), sy1 = y + b * (5f + 23f * out);
            float dx = s1 - s0, dy = sy1 - sy0, len = Math.max(0.001f, (float) Math.hypot(dx, dy));
            // Layer 0, straight into overPx; dir < 0 tints pale blue, otherwise amber, and glow
            // starts at 0.37 and settles to 0.12.
            drawForgedLink(false, (s0 + s1) * 0.5f, (sy0 + sy1) * 0.5f, dx / len, dy / len, i, dir < 0 ? 0xe8 : 0xff, dir < 0 ? 0xf2 : 0xba, dir < 0 ? 0xff : 0x52, 0.72f, 1, 0.12f + (1f - out) * 0.25f, 0.98f);
        }
    }

    /* === chain === */

    public void drawChainRowTelegraph(int row, float t, float alpha, boolean intense) {
        // Rows outside 6..27 have no buffer pixels.
        if (alpha <= 0.02f || row < 6 || row >= 28) return;
        // Pulse swings between 0.6 and 1.0, faster when intense.
        float pulse = 0.8f + (float) Math.sin(t * (intense ? 22f : 10f)) * 0.2f;
        float cy = (row + 0.5f) * 16;
        bridgeEdgesPx(cy, chainEdgeLR);
        float left = chainEdgeLR[0], right = chainEdgeLR[1];
        // Alpha capped at 245; the fill rectangle takes it through BufferUtils2 with a 0.34
        // factor.
        int fill = Math.min(245, Math.round(alpha * (intense ? 230f : 155f) * pulse));
        fillRect(groundPx, left + 2, row * 16 + 2, right - 3, (row + 1) * 16 - 3, BufferUtils2.rgbaAlphaScaled(fill, 0.34f, 0xe0, 0xe8, 0xf8));
        drawThickLine(groundPx, left, cy, right, cy, rgba(0xff, 0xfa, 0xe8, fill), intense ? 3 : 2);
        // Intense warnings add an X on overPx at each end, inset 2 px from the edges.
        if (intense) for (float ex : new float[]{left + 2, right - 2}) {
            drawThickLine(overPx, ex - 4, cy - 4, ex + 4, cy + 4, rgba(0xff, 0xf0, 0xc6, fill), 1);
            drawThickLine(overPx, ex - 4, cy + 4, ex + 4, cy - 4, rgba(0xff, 0xf0, 0xc6, fill), 1);
        }
    }

    /* === drift paper === */

    public void drawDriftPaperTile(int col, int row, float t, float alpha) {
        // Two short dashes that slide by 0 to 4 px as ((row * 7 + t * 16) % 10) * 0.4 cycles, and
        // two small pages on the ground layer swaying with t.
        if (alpha <= 0.03f || row < 6 || row >= 28) return;
        float cx = (col + 0.5f) * 16, cy = (row + 0.5f) * 16;
        float sway = (float) Math.sin(1.3f * row + (col * 0.9f + 6.8f * t));
        int fill = Math.min(145, Math.round(alpha * 112f));
        drawThickLine(groundPx, cx - 6 + ((row * 7 + t * 16) % 10) * 0.4f, cy - 4, cx - 1 + ((row * 7 + t * 16) % 10) * 0.4f, cy - 4, rgba(0xd4, 0xea, 0xff, fill), 1);
        drawThickLine(groundPx, cx - 4 + ((row * 7 + t * 16) % 10) * 0.4f, cy + 4, cx + 2 + ((row * 7 + t * 16) % 10) * 0.4f, cy + 4, BufferUtils2.rgbaAlphaScaled(fill, 0.85f, 0xd4, 0xea, 0xff), 1);
        // Only the first page can show text: the second has hw 3.2, below the 3.6 needed.
        draw3dWhiteBookPageTo(groundPx, cx - 2.2f, cy - 1.2f + sway * 0.5f, 3.6f, 2.7f, 1, 0.14f * sway + 0.45f, sway * 0.12f + -0.28f, -0.22f, alpha * 0.92f, false, true);
        draw3dWhiteBookPageTo(groundPx, cx + 2.4f, cy + 1.8f - sway * 0.4f, 3.2f, 2.4f, -0.9f, 0.35f - sway * 0.12f, 0.22f - sway * 0.1f, 0.18f, alpha * 0.88f, false, false);
    }

    /* === boss aura === */

    public void drawBossGroundAura(float srcX, float srcY, int r, int g, int b, float t, float alpha) {
        // Elliptical ground mark 11 by 6.5 px around the source on solid bridge only: a dark core
        // out to 62% of the radius and a coloured ring beyond it.
        if (alpha <= 0.03f) return;
        float pulse = 0.85f + (float) Math.sin(t * 4.2f) * 0.15f;
        int rx = 11;
        float ry = 6.5f;
        for (int y = Math.max(96, (int) (srcY - ry - 2)); y <= Math.min(447, (int) (srcY + ry + 2)); y++) {
            int base = (y - 96) * 368;
            for (int x = Math.max(0, (int) (srcX - rx - 2)); x <= Math.min(367, (int) (srcX + rx + 2)); x++)
                if (!solidBridgeMask[base + x]) continue;
            else {
                float dx = (x - srcX) / rx, dy = (y - srcY) / ry;
                float d = (float) Math.hypot(dx, dy);
                if (d >= 1f) continue;
                // Core alpha is (1 - d / 0.62)^1.3 * 95 * alpha, capped at 120.
                if (d < 0.62f) {
                    int f = Math.min(120, Math.round((float) Math.pow(1f - d / 0.62f, 1.3) * 95f * alpha));
                    if (f > 3) blendPx(groundPx, x, y, rgba(10, 12, 20, f));
                } else {
                    // Ring brightness is sin((d - 0.55) / 0.45 * π): about 0.47 at d 0.62, peaking
                    // at d 0.775 and back to 0 at the rim.
                    double ring = Math.sin((d - 0.55f) / 0.45f * Math.PI);
                    int f = Math.min(76, Math.round((float) ring * 54f * alpha * pulse));
                    if (f > 3) blendPx(groundPx, x, y, rgba(r, g, b, f));
                }
            }
        }
    }


	/**
	 * Clock face at (184, 264): both hands and a three-band hub go to groundPx, and when
	 * auraStrength is over 0.02 a bright ring from 44 to 53 px plus the hub area are blended on.
	 * With redrawOverlay the hub, a lit arc and thinner hands are drawn into overPx too. Hands
	 * come before the hub, so the hub, out to 9.2 px, covers their roots, which start at 8 px.
	 */
	public void drawDynamicClockHands(float hourAngle, float minuteAngle,
									  float bodyBrightness, float auraStrength,
									  boolean redrawOverlay) {
		float CX = 184f, CY = 264f;
		drawOneClockHand(groundPx, CX, CY, hourAngle, 29f, 2.3f, 0.7f, bodyBrightness);
		drawOneClockHand(groundPx, CX, CY, minuteAngle, 40f, 1.8f, 0.6f, bodyBrightness);
		for (int py = (int) (CY - 12); py < CY + 12; py++) {
			for (int px = (int) (CX - 12); px < CX + 12; px++) {
				float dx = px + 0.5f - CX, dy = py + 0.5f - CY;
				float d = (float) Math.hypot(dx, dy);
				if (d >= 9.2f) continue;
				int hub;
				// Outer rim 7.2..9.2: lit brass where -dx - dy > 0, the upper-left half, darker
				// brass elsewhere.
				if (d >= 7.2f) hub = brighten(((-dx - dy) > 0 ? C_BRASS_HI : C_BRASS_0), 0.60f * bodyBrightness);
				else if (d >= 3.2f) hub = ((-dx - dy) > -2f) ? C_STONE_LT : C_STONE_MID;
				else hub = brighten((d < 1.8f ? C_BRASS_LIT : C_BRASS_1), bodyBrightness);
				putPx(groundPx, px, py, hub);
			}
		}
		if (auraStrength > 0.02f) {
			float inner = 44f, outer = 53f;
			for (int py = (int) (CY - outer - 3); py < CY + outer + 3; py++) {
				for (int px = (int) (CX - outer - 3); px < CX + outer + 3; px++) {
					float dx = px + 0.5f - CX, dy = py + 0.5f - CY;
					float d = (float) Math.hypot(dx, dy);
					float ring = (d >= inner && d <= outer) || d <= 9.5f ? 1f : 0f;
					// seam is 1 on the dx = -dy diagonal and 0 once |dx + dy| reaches about 45;
					// with auraStrength 1 the alpha runs from 72 to 176.
					float seam = Math.max(0f, 1f - Math.abs((dx + dy) * 0.022f));
					float k = auraStrength * (0.45f + 0.65f * seam);
					if (ring <= 0f) continue;
					int a = Math.min(220, (int) (k * 160f));
					if (a > 10) blendPx(groundPx, px, py, rgba(255, 242, 206, a));
				}
			}
		}
		if (!redrawOverlay) return;
		for (int py = (int) (CY - 56); py < CY + 56; py++) {
			for (int px = (int) (CX - 56); px < CX + 56; px++) {
				float dx = px + 0.5f - CX, dy = py + 0.5f - CY;
				float d = (float) Math.hypot(dx, dy);
				// Overlay hub: alpha 245 inside 6.8, 195 out to 8.8.
				if (d <= 8.8f) blendPx(overPx, px, py, rgba(255, 252, 238, d <= 6.8f ? 245 : 195));
				else if (d >= 44.5f && d <= 48.2f) {
					float rot = -dx + dy;
					// -dx + dy > 12 is the lower-left side of the ring; alpha ramps up to 245 over
					// the next 30.
					if (rot > 12f) {
						float k = clamp((rot - 12f) / 30f, 0f, 1f) * 245f;
						blendPx(overPx, px, py, rgba(255, 250, 224, (int) k));
					}
				}
			}
		}
		// fade 1.2 brightens the overlay hands past the ground pass.
		drawOneClockHand(overPx, CX, CY, hourAngle, 29f, 1.9f, 0.6f, 1.2f);
		drawOneClockHand(overPx, CX, CY, minuteAngle, 40f, 1.5f, 0.5f, 1.2f);
	}

	/**
	 * Paper wedge from startDeg to endDeg (0 up, clockwise) out to radius: a faint filled fan,
	 * three arc stripes crawling with frame, and two edge spokes. highlight speeds the flutter and
	 * crawl and thickens some lines.
	 */
	public void drawFeatheredPaperSector(float cx, float cy, float startDeg, float endDeg,
										 float radius, float frame, float alpha, boolean highlight) {
		if (alpha <= 0.02f) return;
		float flutter = (float) Math.sin(frame * (highlight ? 16f : 8f)) * 0.16f + 0.84f;
		int paper = Math.min(248, Math.round((highlight ? 230f : 165f) * alpha * flutter));
		int rim   = Math.min(140, Math.round((highlight ? 96f : 62f) * alpha * flutter));
		int stepsCount = 16;
		// Point 0 is the centre, followed by 17 arc points, 18 in all.
		polyX[0] = cx; polyY[0] = cy;
		for (int i = 0; i <= stepsCount; i++) {
			double rad = Math.toRadians(lerp(startDeg, endDeg, i / (float) stepsCount) - 90.0);
			polyX[i + 1] = cx + (float) Math.cos(rad) * radius;
			polyY[i + 1] = cy + (float) Math.sin(rad) * radius;
		}
		fillPoly(groundPx, polyX, polyY, stepsCount + 2, rgba(176, 214, 255, rim), 0);
		int stripes = 3;
		float[] radii = {0.42f * radius, 0.68f * radius, 0.92f * radius};
		for (int s = 0; s < stripes; s++) {
			float local = radii[s];
			// travel cycles 0..24; each stripe spans from startDeg + 0.4 * travel to endDeg - 0.3
			// * (24 - travel), so at 0 it ends 7.2° short of the edge and at 24 it starts 9.6° in.
			float travel = (((highlight ? 55f : 28f) * frame) + local) % 24f;
			float prevX = 0f, prevY = 0f;
			for (int i = 0; i <= 12; i++) {
				float t = i / 12f;
				float spanStart = startDeg + travel * 0.4f;
				float spanEnd = endDeg - (24f - travel) * 0.3f;
				double rad = Math.toRadians(lerp(spanStart, spanEnd, t) - 90.0);
				float wx = cx + (float) Math.cos(rad) * local;
				float wy = cy + (float) Math.sin(rad) * local;
				if (i > 0) {
					drawThickLine(groundPx, prevX, prevY, wx, wy,
							BufferUtils2.scaledRgba(paper, 0.80f, 238, 246, 255), (highlight && local > radius * 0.8f) ? 2 : 1);
				}
				prevX = wx; prevY = wy;
			}
		}
		for (float edge : new float[]{startDeg, endDeg}) {
			double rad = Math.toRadians(edge - 90.0);
			// Spokes start 8 px out, clear of the centre.
			float sx = cx + (float) Math.cos(rad) * 8f, sy = cy + (float) Math.sin(rad) * 8f;
			float ex = cx + (float) Math.cos(rad) * radius, ey = cy + (float) Math.sin(rad) * radius;
			drawThickLine(groundPx, sx, sy, ex, ey, rgba(248, 252, 255, paper), highlight ? 2 : 1);
		}
	}

	/**
	 * Large brush stroke around (cx, cy): 29 samples along an arc, drawn three times as dark
	 * outline, orange body and pale core, each narrower, plus a straight ink trail before progress
	 * 0.8 and five short tapered bands. The arc grows from 26 to 62 px over progress 0..0.66 and
	 * fades over 0.5..1.
	 */
	public void drawGrandCalligraphyPenSlash(float cx, float cy, float progress) {
		if (progress <= 0f || progress >= 1f) return;
		int strokeCount = 28;
		float draw = easeOutExpo(clamp(progress / 0.66f, 0f, 1f));
		float fade = 1f - smoothstep((progress - 0.5f) / 0.5f);
		float len = lerp(26f, 62f, draw);
		for (int layer = 0; layer < 3; layer++) {
			float prevX = 0f, prevY = 0f;
			for (int si = 0; si <= strokeCount; si++) {
				float t = si / (float) strokeCount;
				// The angle sweeps from the first constant to the second; x is stretched by 1.28,
				// easing to 1.16 at the end of the stroke.
				float rad = lerp(4.261593f, 1.9615928f, t);
				float bodyX = cx - 6f + (float) Math.cos(rad) * len * (1.28f - 0.12f * t);
				float bodyY = Interpolation.mulAdd((float) Math.sin(rad), len, 0.98f, cy + 6f);
				if (si > 0) {
					float width = Interpolation.taper(t, 0.48f, 1.22f,
							(float) Math.pow(Math.sin(Math.PI * t), 0.82));
					// Zero-width samples still move the previous point, so the next segment starts
					// from here.
					if (width <= 0.04f) { prevX = bodyX; prevY = bodyY; continue; }
					if (layer == 0) {
						// Widths shrink with progress: the outline loses up to 30%, the body 35%
						// and the core 48%.
						int outline = Math.max(2, Math.round((10.5f * width + 3f) * (1f - 0.30f * progress)));
						drawThickLine(overPx, prevX, prevY, bodyX, bodyY,
								rgba(16, 10, 14, Math.round(242f * fade * Math.min(1f, width * 1.15f))), outline);
					} else if (layer == 1) {
						int bodyW = Math.max(1, Math.round((6.2f * width + 1.8f) * (1f - 0.35f * progress)));
						drawThickLine(overPx, prevX, prevY, bodyX, bodyY,
								rgba(255, 168, 52, Math.round(250f * fade * Math.min(1f, width * 1.1f))), bodyW);
					} else {
						int coreW = Math.max(1, Math.round((2.8f * width + 0.8f) * (1f - progress * 0.48f)));
						int coreA = Math.round(255f * fade * Math.min(1f, (float) Math.pow(width, 1.25f)));
						// The core is skipped when faint, at alpha 24 or less.
						if (coreA > 24) {
							drawThickLine(overPx, prevX, prevY, bodyX, bodyY,
									rgba(255, 250, 218, coreA), coreW);
						}
					}
				}
				prevX = bodyX; prevY = bodyY;
			}
		}
		if (progress < 0.80f) {
			float inkFade = 1f - smoothstep((progress - 0.28f) / 0.52f);
			int startA = Math.round(235f * inkFade);
			if (startA > 16) {
				float startX = cx - 10f, startY = cy - 16f;
				float endX = cx - lerp(18f, 56f, draw), endY = cy + lerp(8f, 32f, draw);
				drawThickLine(overPx, startX, startY, endX, endY, rgba(18, 12, 16, startA), 5);
				drawThickLine(overPx, startX, startY, endX, endY, rgba(255, 186, 72, startA), 2);
				drawThickLine(overPx, startX, startY, endX, endY,
						BufferUtils2.scaledRgba(startA, 0.9f, 255, 248, 220), 1);
			}
		}
		// Each band: angle, full length and band length.
		float[][] tapered = {{2.2615929f, 60f, 11f}, {2.6815927f, 68f, 14f},
				{3.0815928f, 70f, 15f}, {3.4815927f, 64f, 12f}, {3.9015927f, 54f, 10f}};
		for (float[] st : tapered) {
			float curLen = lerp(18f, st[1], draw);
			float dx = (float) Math.cos(st[0]), dy = (float) Math.sin(st[0]);
			float tx = Interpolation.mulAdd(dx, curLen, 1.22f, cx - 8f), ty = Interpolation.mulAdd(dy, curLen, 0.94f, cy + 6f);
			float ti = st[2], k = 1f - progress * 0.50f;
			// The band's x starts ti * k back from its tip, with k shrinking from 1 to 0.5 as
			// progress grows.
			float cheng = tx - dx * ti * k, chengY = BufferUtils2.mulSub(dy, ti, k, ty);
			int bandAlpha = Math.round(245f * fade);
			if (bandAlpha > 16) {
				drawThickLine(overPx, cheng, chengY, tx, ty, rgba(20, 14, 18, bandAlpha), 3);
				drawThickLine(overPx, cheng, chengY, tx, ty, rgba(255, 198, 86, bandAlpha), 1);
				fillRect(overPx, tx - 1f, ty - 1f, tx + 1f, ty + 1f, rgba(255, 246, 206, bandAlpha));
			}
		}
	}

	/**
	 * Burst of link sparks and grit from the grate lock at (184, 345.6) for progress in (0, 1):
	 * sparks fly out by easeOutExpo and trail from a position lagging 0.22 behind, while grit fans
	 * out from lock points at x 144 and 224.
	 */
	public void drawGrateChainSlamBurst(float progress) {
		if (progress <= 0f || progress >= 1f) return;
		float LOCK_CX = 16f * 11.5f, LOCK_CY = 16f * 21.6f;
		float fade = 1f - smoothstep((progress - 0.15f) / 0.85f);
		float k = easeOutExpo(progress);
		float kTail = Math.max(0f, k - 0.22f);
		float pTail = Math.max(0f, progress - 0.08f);
		// Each row: dx, dy, alpha percent, then r, g, b.
		int[][] linkSpec = {
				{-16, -24,100,255,240,200},{-8,-32, 90,215,226,245},{4,-36,100,255,248,224},
				{14,-26, 85,205,218,240},{-22,-14, 80,176,186,208},{22,-16, 80,255,210,140},
				{-11,-18, 75,140,136,146},{10,-20, 75,158,152,156}};

		for (int[] spec : linkSpec) {
			float tx = LOCK_CX + spec[0] * k;
			float txSoft = LOCK_CX + spec[0] * kTail;
			float tyEase = Interpolation.mulAdd(progress, 14f, progress, LOCK_CY + spec[1] * k);
			float tyEaseSoft = Interpolation.mulAdd(pTail, 14f, pTail, LOCK_CY + spec[1] * kTail);
			int alpha = Math.round(spec[2] / 100f * (245f * fade));
			// Sparks at alpha 12 or less are skipped.
			if (alpha <= 12) continue;
			drawThickLine(overPx, txSoft, tyEaseSoft, tx, tyEase, rgba(spec[3], spec[4], spec[5], alpha), 1);
			fillRect(overPx, tx - 1, tyEase - 1, tx, tyEase, rgba(255, 255, 255, Math.min(255, (int) (alpha * 1.1f))));
		}
		for (int side : new int[]{-1, 1}) {
			float lockX = 16f * (side < 0 ? 9f : 14f);
			int half = 5;
			for (int j = 0; j < half; j++) {
				// Left grit fans from -0.95 rad and right grit mirrors it from π + 0.95, 0.42 rad
				// apart.
				float ang = side < 0 ? -0.95f + j * 0.42f : (float) Math.PI + 0.95f - j * 0.42f;
				float rr = 14f + j * 5.5f;
				float gx = Interpolation.mulAdd((float) Math.cos(ang), rr, k, lockX);
				float gy = Interpolation.mulAdd(progress, 12f, progress,
						Interpolation.mulAdd((float) Math.sin(ang), rr, k, 342.4f));
				int gAlpha = Math.round(225f * fade);
				int dirt = (j % 2 == 0) ? rgba(240, 246, 255, gAlpha) : rgba(188, 182, 179, gAlpha);
				fillRect(overPx, gx - 1, gy - 1, gx + 1, gy + 0, dirt);
			}
		}
	}

	/**
	 * Shatter at both bridge edges of the row at rimY: a shrinking flash cross until progress
	 * 0.42, then fragments flying outward, mirrored per side, each a small square, with a trail
	 * for the brightest ones.
	 */
	public void drawHeavyChainRimShatter(float rimY, float progress) {
		if (progress <= 0f || progress >= 1f) return;
		float k = easeOutExpo(clamp(progress / 0.78f, 0f, 1f));
		float kTail = Math.max(0f, k - 0.24f);
		float pTail = Math.max(0f, progress - 0.08f);
		float fade = 1f - smoothstep((progress - 0.30f) / 0.70f);
		bridgeEdgesPx(rimY, chainEdgeLR);
		// Each row: dx (mirrored by side), dy, square size, then r, g, b.
		int[][] linkSpec = {
				{22,-18, 2,255,242,198},{30,-9,2,214,207,200},{26,4,3,161,157,159},
				{16,-24,1,255,224,146},{34,-2,2,134,131,138},{18,10,2,188,182,179}};

		for (int s = 0; s < 2; s++) {
			int side = s == 0 ? -1 : 1;
			float lockX = chainEdgeLR[s];
			if (progress < 0.42f) {
				float flash = 1f - progress / 0.42f;
				int fa = Math.round(255f * flash);
				drawThickLine(overPx, lockX - 9f * flash, rimY, lockX + 9f * flash, rimY, rgba(255, 250, 232, fa), 2);
				drawThickLine(overPx, lockX, rimY - 7f * flash, lockX, rimY + 7f * flash, rgba(235, 242, 255, fa), 1);
			}
			for (int[] spec : linkSpec) {
				float tx = spec[0] * side, ty = spec[1];
				// Fragments trail: the tail uses k minus 0.24 and progress minus 0.08.
				float px = lockX + tx * k, py = Interpolation.mulAdd(progress, 22f, progress, rimY + ty * k);
				float ptx = lockX + tx * kTail, pty = Interpolation.mulAdd(pTail, 22f, pTail, rimY + ty * kTail);
				int hp = Math.round(245f * fade);
				if (hp <= 16) continue;
				float ts = spec[2] * 0.5f;
				fillRect(overPx, px - ts, py - ts, px + ts, py + ts, rgba(spec[3], spec[4], spec[5], hp));
				// Only rows with red above 230 get a trail.
				if (spec[3] > 230) drawThickLine(overPx, ptx, pty, px, py, BufferUtils2.scaledRgba(hp, 0.70f, spec[3], spec[4], spec[5]), 1);
			}
		}
	}

	// Same chain as the full overload, with its sixth argument fixed to zero.
	public void drawHeavySharedChain(float x0, float y0, float x1, float y1, float amp,
									 float tension, float lockScale, float heat,
									 float frame, float squeeze, float alpha) {
		this.drawHeavySharedChain(x0, y0, x1, y1, amp, 0f, tension, lockScale, heat, frame, squeeze, alpha);
	}

	/**
	 * One to three diamond pips 17 px above headTop, centred on centerX; any count above 2 draws
	 * three and zero or less draws none.
	 */
	public void drawInkMarkPips(float centerX, float headTop, int marks) {
		if (marks <= 0) return;
		float y = headTop - 17f;
		float[] xs;
		if (marks == 1) xs = new float[]{centerX};
		else if (marks == 2) xs = new float[]{centerX - 3.8f, centerX + 3.8f};
		else xs = new float[]{centerX - 6.5f, centerX, centerX + 6.5f};
		for (float x : xs) {
			polyX[0] = x;       polyY[0] = y - 3f;
			polyX[1] = x + 2.2f; polyY[1] = y + 0.5f;
			polyX[2] = x;       polyY[2] = y + 2.4f;
			polyX[3] = x - 2.2f; polyY[3] = y + 0.5f;
			fillPoly(overPx, polyX, polyY, 4, rgba(22, 14, 18, 242), rgba(255, 182, 72, 245));
			// One bright pixel at each diamond's centre.
			blendPx(overPx, Math.round(x - 0.5f), Math.round(y), rgba(255, 244, 206, 255));
		}
	}

	/**
	 * Four pen slashes out along ±x and ±y while life is below 0.46, and sixteen pages flying out
	 * in a ring until life 0.85, even ones inked and odd ones white.
	 */
	public void drawInkPaperCrossBurst(float cx, float cy, float life) {
		if (life < 0f || life > 0.90f) return;
		int legCount = 4;
		if (life < 0.46f) {
			float reach = life / 0.46f;
			float tipScale = 0.88f;
			for (int leg = 0; leg < legCount; leg++) {
				double rad = leg * Math.PI * 0.5;
				float tx = cx + (float) Math.cos(rad) * 28f;
				float ty = cy + (float) Math.sin(rad) * 28f;
				// warpAmount 0 gives a slash with no sideways wave, since drawPenLineSlash scales
				// its wave by it.
				drawPenLineSlash(cx, cy, tx, ty, reach, tipScale, 0f);
			}
		}
		float pFlat = life / 0.85f;
		if (pFlat >= 1f) return;
		// origin closes in fast: at life 0.2 it is 1 - e^-1.16 ≈ 0.69.
		float origin = 1f - (float) Math.exp(-5.8f * life);
		// Pages fade from pFlat 0.48 to 1.
		float acode = 1f - smootherstep((pFlat - 0.48f) / 0.52f);
		for (int page = 0; page < 16; page++) {
			boolean twin = (page & 1) == 0;
			float ang = page / 16f * (float) (Math.PI * 2.0) + (twin ? 0.12f : -0.09f);
			// Four ring radii, 16 to 38.5 px, by page % 4.
			float rr = 16f + (page % 4) * 7.5f;
			float tx = Interpolation.mulAdd((float) Math.cos(ang), rr, origin, cx);
			float ty = Interpolation.mulAdd(pFlat, 10f, pFlat,
					Interpolation.mulAdd((float) Math.sin(ang), rr, origin, cy));
			if (twin) drawInked3dBookPage(tx, ty, 3.2f, 2.5f, 1.2f, ang + life * 9f, life * 11f, ang, acode, 0.95f);
			else draw3dWhiteBookPage(tx, ty, 3.2f, 2.5f, 1.3f, ang + life * 8f, -life * 10f, ang, acode, false, false);
		}
	}


    /**
     * Folded book page with a recessed spine, tinted from white toward amber by
     * inkMix. Nearly uninked pages fall back to the plain white page.
     */
    public void drawInked3dBookPage(float screenXCenter, float screenYCenter,
                                  float halfW, float halfH, float halfZ,
                                  float pitch, float yaw, float roll,
                                  float alpha, float inkMix)
    {
        if (alpha <= 0.04f) return;
        // Below 0.15 ink the white page is drawn instead, with its normal-based shading and depth
        // ordering.
        if (inkMix < 0.15f) {
            draw3dWhiteBookPage(screenXCenter, screenYCenter, halfW, halfH, halfZ,
                pitch, yaw, roll, alpha, false, false);
            return;
        }
        int a8 = Math.round(clamp(alpha, 0f, 1f) * 255f);
        // The spine sits -0.35 * halfZ deep, between the white page's 0.30 and 0.45.
        float focal = 68f, eps = -halfZ * 0.35f;
        // 6 verts: top row 0-2, bottom row 3-5; the middle column is recessed to form the spine.
        float[] vx = {-halfW, 0, halfW, -halfW, 0, halfW};
        float[] vy = {-halfH, -halfH, -halfH, halfH, halfH, halfH};
        float[] vz = {halfZ, eps, halfZ, halfZ, eps, halfZ};
        // Unlike the white page there are no normals or depth order here: both halves are filled
        // flat, the right over the left.
        for (int i = 0; i < 6; i += 1) {
            rot3d(vx[i], vy[i], vz[i], pitch, yaw, roll, rotTmp, 0);
            float s = focal / Math.max(24f, focal - rotTmp[2]);
            tmpX2[i] = screenXCenter + rotTmp[0] * s;
            tmpY2[i] = screenYCenter + rotTmp[1] * s;
        }
        float inShade = clamp(inkMix, 0f, 1f);
        // pr..pb is the outline, navy at no ink and amber at full ink. The left face leans toward
        // dark by up to 55% of the ink and the right face only 30% toward a warmer grey; at full
        // ink the left red is 244 - 192 * 0.55 ≈ 138.
        int pr = Math.round(lerp(26f, 255f, inShade)), pg = Math.round(lerp(30f, 174f, inShade)), pb = Math.round(lerp(42f, 58f, inShade));
        int hr = Math.round(lerp(244f, 52f, inShade * 0.55f)), hg = Math.round(lerp(248f, 38f, inShade * 0.55f)), hb = Math.round(lerp(255f, 36f, inShade * 0.55f));
        int s2r = Math.round(lerp(218f, 232f, inShade * 0.3f)), s2g = Math.round(lerp(228f, 224f, inShade * 0.3f)), s2b = Math.round(lerp(244f, 214f, inShade * 0.3f));
        int edge = rgba(pr, pg, pb, a8);
        // Left half of the page.
        polyX[0] = tmpX2[0]; polyY[0] = tmpY2[0];
        polyX[1] = tmpX2[1]; polyY[1] = tmpY2[1];
        polyX[2] = tmpX2[4]; polyY[2] = tmpY2[4];
        polyX[3] = tmpX2[3]; polyY[3] = tmpY2[3];
        fillQuad(overPx, polyX, polyY, rgba(hr, hg, hb, a8), edge);
        // Right half of the page.
        polyX[0] = tmpX2[1]; polyY[0] = tmpY2[1];
        polyX[1] = tmpX2[2]; polyY[1] = tmpY2[2];
        polyX[2] = tmpX2[5]; polyY[2] = tmpY2[5];
        polyX[3] = tmpX2[4]; polyY[3] = tmpY2[4];
        fillQuad(overPx, polyX, polyY, rgba(s2r, s2g, s2b, a8), edge);
        drawThickLine(overPx, tmpX2[1], tmpY2[1], tmpX2[4], tmpY2[4],
            BufferUtils2.rgbaScaledAlpha(a8, inShade, 255, 224, 142), 1); // spine catch-light
    }

    /**
     * Meridian sweep: two pen slashes out from the center, then 24 pages fanning
     * out along a sweeping arc. phase2 turns the slash axis and the fan around.
     */
    public void drawMeridianSweepBurst(boolean phase2, float prog)
    {
        // Stops at 0.92; slashes run until 0.56 and pages until 0.8 plus their stagger.
        if (prog < 0f || prog >= 0.92f) return;
        int pages = 24;
        // The same centre as the clock face in drawDynamicClockHands.
        float cx = 184f, cy = 264f;
        float axisDeg = phase2 ? 45f : -45f;
        if (prog < 0.56f) {
            float reveal = prog / 0.56f;
            // Two 84 px slashes in opposite directions at axisDeg ± 90, with 0 meaning up, sharing
            // the centre.
            double a1 = Math.toRadians(axisDeg - 90.0), a2 = Math.toRadians(axisDeg + 90.0);
            float l1 = 84f, l2 = 84f;
            drawPenLineSlash(cx, cy, cx + (float) Math.cos(a1) * l1, cy + (float) Math.sin(a1) * l1, reveal, 1.05f, 0.25f);
            drawPenLineSlash(cx, cy, cx + (float) Math.cos(a2) * l2, cy + (float) Math.sin(a2) * l2, reveal, 1.05f, 0.25f);
        }
        float fanA = phase2 ? 85f : -5f, fanB = phase2 ? 185f : 95f;
        for (int i = 0; i < pages; i += 1) {
            // Six start times 0.032 apart.
            float lt = prog - (i % 6) * 0.032f;
            if (lt < 0 || lt > 0.8f) continue;
            float u = lt / 0.8f;
            // Base angles spread evenly over the 100° fan and turn a further 34° over each page's
            // life.
            float ang = lerp(fanA, fanB, i / (float)(pages - 1)) + u * 34f;
            double r = Math.toRadians(ang - 90.0);
            // Five ring radii from 16 to 54 px, starting at 72% and growing to about 117% of that.
            float spiralR = (16f + (i % 5) * 9.5f) * (0.72f + easeOutExpo(u) * 0.45f);
            float px = cx + (float) Math.cos(r) * spiralR;
            float py = cy + (float) Math.sin(r) * spiralR;
            float fade = smoothstep(lt / 0.08f) * (1f - smootherstep((u - 0.55f) / 0.45f));
            draw3dWhiteBookPage(px, py, 3.4f + (i % 3) * 0.4f, 2.6f + (i & 1) * 0.4f, 1.4f,
                lt * 9f + i, -lt * 10f, (float) r, fade, false, false);
        }
    }

    /**
     * Three pages orbiting (cx, cy) on a flattened ellipse, tumbling as prog advances.
     */
    public void drawOrbitingRazorPages(float cx, float cy, float prog)
    {
        int n = 3;
        for (int i = 0; i < n; i += 1) {
            // Pages are spaced by a fixed phase of 2.0943952 rad and advance 4.8 rad per unit of
            // prog.
            float ang = i * 2.0943952f + prog * 4.8f;
            float orbit = 15f;
            float px = cx + (float) Math.cos(ang) * orbit;
            // Ellipse with a 15 px horizontal and 9.5 px vertical radius.
            float py = cy + (float) Math.sin(ang) * 9.5f;
            // Fixed alpha 0.88: these pages never fade.
            draw3dWhiteBookPage(px, py, 3f, 2.4f, 1.1f,
                ang, -ang * 1.3f, ang * 0.5f, 0.88f, false, false);
        }
    }

    /**
     * Fan of five folded paper blades around a swaying hub, opening towards
     * isRight's side; inkMix tints the facets.
     */
    public void drawOrigamiFanShield(float ax, float ay, float alpha, float prog, float inkMix, boolean isRight)
    {
        if (alpha <= 0.02f) return;
        float dirSign = isRight ? 1f : -1f;
        // easeOutBack overshoots: alpha 0.5 gives about 1.0225, so the blades spring a little past
        // full size before settling at 1.
        float wall = easeOutBack(alpha, 1.18f);
        // The hub sways up to 1 px along x with prog, mirrored by side.
        float orbit = (float)Math.sin(prog * 4.8f) * dirSign;
        float hubX = ax + orbit, hubY = ay;
        int a8 = Math.round(clamp(alpha, 0f, 1f) * 246f);
        int foldLine = rgba(30, 38, 60, a8);
        float[] px = polyX, py = polyY;
        for (int i = 0; i < 5; i += 1) {
            float u = i / 4f;
            // Blade angles span -1.18 to 0.78 rad scaled by wall, each blade 0.42 * wall wide.
            float ang0 = lerp(-1.18f, 0.78f, u) * wall;
            float ang1 = ang0 + 0.42f * wall;
            float r0 = 5f * wall;
            // Middle blades bulge farthest: sweep is sin(u * π), 0 at both ends and 1 at the third
            // blade.
            float sweep = (float)Math.sin(u * Math.PI);
            float bulge = Interpolation.lerpScaled(sweep, 3.5f, 22f, wall);
            float inner = 0.9f * bulge;
            float ox0 = Interpolation.mulAdd(dirSign, (float)Math.cos(ang0), r0, hubX);
            float oy0 = hubY + (float)Math.sin(ang0) * r0;
            float ix0 = hubX + (float)Math.cos(ang0) * dirSign * inner;
            float iy0 = hubY + (float)Math.sin(ang0) * inner;
            float mid = (ang0 + ang1) * 0.5f;
            float mx0 = Interpolation.mulAdd(dirSign, (float)Math.cos(mid), bulge, hubX);
            float my0 = hubY + (float)Math.sin(mid) * bulge;
            float ix1 = Interpolation.mulAdd(dirSign, (float)Math.cos(ang1), inner, hubX);
            float iy1 = hubY + (float)Math.sin(ang1) * inner;
            float ox1 = Interpolation.mulAdd(dirSign, (float)Math.cos(ang1), r0, hubX);
            float oy1 = hubY + (float)Math.sin(ang1) * r0;
            // Two facets per fold, flat-shaded, alternating shade per blade.
            int fr = i & 1, fg = i & 1, fb = i & 1;
            int fA = flashOrigamiCol(fr == 0 ? 246 : 226, fg == 0 ? 250 : 238, 255, inkMix, a8);
            int fB = flashOrigamiCol(fr == 0 ? 196 : 174, fg == 0 ? 214 : 194, fb == 0 ? 242 : 228, inkMix, a8);
            // Quad facet outer0, inner0, mid, outer1, then the triangle outer1, mid, inner1 beside
            // it.
            px[0] = ox0; py[0] = oy0; px[1] = ix0; py[1] = iy0; px[2] = mx0; py[2] = my0; px[3] = ox1; py[3] = oy1;
            fillPoly(overPx, px, py, 4, fA, foldLine);
            px[0] = ox1; py[0] = oy1; px[1] = mx0; py[1] = my0; px[2] = ix1; py[2] = iy1;
            fillPoly(overPx, px, py, 3, fB, foldLine);
            // White fold line from outer1 to the tip.
            drawThickLine(overPx, ox1, oy1, mx0, my0,
                rgba(255, 255, 255, a8), 1);
        }
        // Center grip.
        px[0] = hubX + dirSign * 1f; py[0] = hubY - 4f;
        px[1] = hubX + dirSign * 5f; py[1] = hubY;
        px[2] = hubX + dirSign * 1f; py[2] = hubY + 4f;
        px[3] = hubX - dirSign * 2f; py[3] = hubY;
        fillPoly(overPx, px, py, 4, flashOrigamiCol(214, 232, 255, inkMix, a8), foldLine);
    }

    /** Ring of pages bursting outward from (ax, ay) and sinking as they fade;
     *  bigRing uses more, wider-spread pages and lasts longer. */
    public void drawOrigamiShatterBurst(float ax, float ay, float prog, boolean bigRing)
    {
        float dur = bigRing ? 0.85f : 0.65f;
        if (prog < 0 || prog >= dur) return;
        // u is progress over the duration, 0..1.
        float u = prog / dur;
        // Pages reach full spread by 65% of the duration and fade from 42%.
        float rise = easeOutExpo(clamp(u / 0.65f, 0f, 1f));
        float f = 1f - smootherstep((u - 0.42f) / 0.58f);
        int page = bigRing ? 22 : 14;
        for (int i = 0; i < page; i += 1) {
            // Ring angles step evenly with a small offset by i % 3; radii step by i % 4.
            float ang = i / (float)page * (float)Math.PI * 2f + (i % 3) * 0.18f;
            float baseR = bigRing ? 18f : 12f;
            float spread = baseR + (i % 4) * (bigRing ? 8.5f : 5.5f);
            float hx = Interpolation.mulAdd((float)Math.cos(ang), spread, rise, ax);
            float hy = Interpolation.mulAdd((float)Math.sin(ang), spread, rise, ay);
            hy = Interpolation.mulAdd(u, 9f, u, hy);
            draw3dWhiteBookPage(hx, hy, 2.8f + (i % 3) * 0.6f, 2.2f + (i & 1) * 0.6f, 1.2f,
                prog * 10f + ang, prog * -12f + i, ang, f, false, false);
        }
    }

    /** Folded paper fan rising from the wall tile (cx, cy); only rows 6..27 are drawn.
     *  Past a little ink the folds pulse with an amber bloom. */
    public void drawOrigamiWallTile(int cx, int cy, float prog, float alpha, float inkMix)
    {
        if (alpha <= 0.03f || cy < 6 || cy >= 28) return;
        float baseX = (cx + 0.5f) * 16f;
        // Anchored near the bottom of the tile, 0.88 of a tile down.
        float baseY = (cy + 0.88f) * 16f;
        // Fold heights 12.5, 15.2 and 11.8 px, scaled by an overshooting snap as alpha rises.
        float snap = easeOutBack(alpha, 1.2f);
        float bellow = snap * 12.5f, bellow2 = snap * 15.2f, bellow3 = snap * 11.8f;
        int a8 = Math.round(clamp(alpha, 0f, 1f) * 248f);
        // life sways each fold anchor sideways by under half a pixel, phased by column.
        float life = (float)Math.sin(prog * 4.5f + cx) * 0.45f;
        // bloom cycles 0..1 quickly once inkMix passes 0.05 and stays 0 below.
        float bloom = inkMix > 0.05f ? 0.5f + (float)Math.sin(prog * 22f) * 0.5f : 0f;
        float[] px = polyX, py = polyY;
        // Shadow under the fan.
        px[0] = baseX - 7.5f; py[0] = baseY;
        px[1] = baseX - 3.0f; py[1] = baseY - 2.5f;
        px[2] = baseX + 3.5f; py[2] = baseY - 2.0f;
        px[3] = baseX + 7.5f; py[3] = baseY + 0.5f;
        px[4] = baseX + 3.0f; py[4] = baseY + 2.4f;
        px[5] = baseX - 3.5f; py[5] = baseY + 2.2f;
        // Shadow on the ground layer, with no outline.
        fillPoly(groundPx, px, py, 6, BufferUtils2.rgbaUnitAlpha(alpha, 140f, 10, 12, 20), 0);
        int edge = mixOrigamiCol(34, 42, 64, 255, 178, 66, inkMix, bloom, a8);
        float a0x = 0.4f * life + (baseX - 6.8f), a0y = baseY - 0.5f;
        float a1x = life * 0.8f + (baseX - 2.2f), a1y = baseY + 1.2f;
        float a2x = 0.7f * life + (baseX + 2.4f), a2y = baseY - 1.2f;
        float a3x = life * 0.3f + (baseX + 6.8f), a3y = baseY + 0.8f;
        // Left fan fold.
        px[0] = a0x; py[0] = a0y - bellow;
        px[1] = a1x; py[1] = a1y - bellow2;
        px[2] = a1x; py[2] = a1y;
        px[3] = a0x; py[3] = a0y;
        fillPoly(overPx, px, py, 4, mixOrigamiCol(246, 250, 255, 36, 24, 26, inkMix, bloom, a8), edge);
        // Middle fan fold.
        px[0] = a1x; py[0] = a1y - bellow2;
        px[1] = a2x; py[1] = a2y - bellow2 * 0.96f;
        px[2] = a2x; py[2] = a2y;
        px[3] = a1x; py[3] = a1y;
        fillPoly(overPx, px, py, 4, mixOrigamiCol(186, 202, 228, 22, 14, 20, inkMix, bloom, a8), edge);
        // Right fan fold.
        px[0] = a2x; py[0] = a2y - bellow2 * 0.96f;
        px[1] = a3x - 1.2f; py[1] = a3y - bellow3;
        px[2] = a3x; py[2] = (a3y - bellow3) + 2.2f;
        px[3] = a3x; py[3] = a3y;
        px[4] = a2x; py[4] = a2y;
        fillPoly(overPx, px, py, 5, mixOrigamiCol(232, 240, 254, 42, 28, 28, inkMix, bloom, a8), edge);
        // Light ink shows crease lines; heavier ink swaps them for an amber bleed.
        if (inkMix < 0.35f) {
            // Faint crease lines across the folds.
            int tuft = BufferUtils2.rgbaScaledAlpha(a8, 0.72f, 146, 158, 182);
            float[] creases = {0.3f, 0.52f, 0.74f};
            for (int i = 0; i < 3; i += 1) {
                float crease = creases[i];
                drawThickLine(overPx, a0x + 1.2f, a0y - bellow * crease, a1x - 1.0f, a1y - bellow2 * crease, tuft, 1);
                drawThickLine(overPx, a2x + 1.0f, a2y - bellow2 * crease * 0.95f, a3x - 1.2f, a3y - bellow3 * crease, tuft, 1);
            }
        } else {
            // Amber bleed, flashing with the bloom.
            int bleed = rgba(255, 204, 92, Interpolation.scaleAlpha(bloom, 0.25f, 0.75f, a8));
            drawThickLine(overPx, a1x, a1y, a1x - 1.5f, a1y - 0.55f * bellow2, bleed, 1);
            drawThickLine(overPx, a1x - 1.5f, a1y - 0.55f * bellow2, a2x, a2y - bellow2 * 0.75f, bleed, 1);
            drawThickLine(overPx, a2x, a2y - 1.0f, a2x + 2.0f, a2y - bellow2 * 0.45f, rgba(255, 244, 198, a8), 1);
        }
        // Front fold crease line.
        drawThickLine(overPx, a1x, a1y - bellow2, a1x, a1y,
            mixOrigamiCol(255, 255, 255, 255, 232, 168, inkMix, bloom, a8), 1);
    }

    /** Over-bridge chain whip: forged links along tile row 'row' from fromPx to toPx,
     *  lashing and fading as prog advances, then shattering. */
    public void drawOverBridgeChainWhip(int row, float fromPx, float toPx, float prog)
    {
        if (prog < 0 || prog >= 0.85f) return;
        float u = prog / 0.85f;
        // Fades from 35% of the run.
        float fade = 1f - smootherstep((u - 0.35f) / 0.65f);
        float wave = (float)Math.exp(-u * 4.5f) * 4.2f * (float)Math.sin(u * 42f); // decaying lash
        float y = (row + 0.5f) * 16f;
        // At least 12 links, one every 4.4 px over a span of at least 24: 160 px gives 36, 30 px
        // gives 12.
        int segs = Math.max(12, (int)(Math.max(24f, Math.abs(toPx - fromPx)) / 4.4f));
        for (int i = 0; i <= segs; i += 1) {
            float tt = i / (float)segs;
            float x = lerp(fromPx + 2f, toPx - 2f, tt);
            // Sag is zero at both ends and largest mid-span.
            float sag = (float)Math.sin(tt * Math.PI) * wave;
            // Layer 0, straight into overPx, with link shapes alternating by i.
            drawForgedLink(false, x, y + sag, 1f, 0f, i, 255, 226, 168, 0.85f, 1.0f, fade * 1.25f, fade);
        }
        // Whiteout streak over the first part of the animation.
        if (u < 0.45f) {
            int ws = Math.round((1f - u / 0.45f) * 235f);
            drawThickLine(overPx, fromPx + 6, y, toPx - 6, y, rgba(255, 252, 236, ws), 1);
        }
        // The rim shatter runs on the whip's own normalised u, so it ends when the whip does.
        drawHeavyChainRimShatter(y, u);
    }


	/**
	 * Paper-blue warning tile, brighter and faster with pen: an inset fill, corner brackets at
	 * top-left and bottom-right, and a motion hint chosen by the larger of |dirX| and |dirY|, ties
	 * counting as horizontal.
	 */
	public void drawPaperTelegraphTile(int gx, int gy, float flutter, float strength, int dirX, int dirY, boolean pen) {
		if (strength <= 0.02f || gy < 6 || gy >= 28) return;
		int x0 = gx * 16, y0 = gy * 16, x1 = x0 + 15, y1 = y0 + 15;
		float jitter = 0.84f + 0.16f * (float) Math.sin(gy * 0.7f + (gx * 0.5f + flutter * (pen ? 14f : 7f)));
		int interior = Math.min(150, Math.round(strength * (pen ? 95f : 58f) * jitter));
		int edge = Math.min(245, Math.round(strength * (pen ? 220f : 155f) * jitter));
		int paperColor = pen ? rgba(210, 232, 255, interior) : rgba(166, 206, 250, interior);
		int edgeColor = pen ? rgba(242, 248, 255, edge) : rgba(206, 230, 255, edge);

		fillRect(groundPx, x0 + 1, y0 + 1, x1 - 1, y1 - 1, paperColor);
		drawThickLine(groundPx, x0 + 1, y0 + 1, x0 + 4, y0 + 1, edgeColor, 1);
		drawThickLine(groundPx, x0 + 1, y0 + 1, x0 + 1, y0 + 4, edgeColor, 1);
		drawThickLine(groundPx, x1 - 1, y1 - 1, x1 - 4, y1 - 1, edgeColor, 1);
		drawThickLine(groundPx, x1 - 1, y1 - 1, x1 - 1, y1 - 4, edgeColor, 1);

		if (Math.abs(dirX) >= Math.abs(dirY)) {
			int wave = (int) (gy * 5f + flutter * (pen ? 28f : 16f)) % 12;
			// Java's % keeps the sign, so a negative flutter is folded back into 0..11; -5 becomes
			// 7.
			if (wave < 0) wave += 12;
			for (int row : new int[]{4, 10}) {
				// Dashes slide across x offsets 2..11 with wave.
				int lx = x0 + 2 + ((wave + row) % 10);
				int rx = Math.min(x1 - 1, lx + 4);
				drawThickLine(groundPx, lx, y0 + row, rx, y0 + row, BufferUtils2.roundAlpha(edge, 0.85f, 246, 250, 255), 1);
			}
		} else {
			int wave = (int) (gx * 3f + flutter * (pen ? 24f : 14f)) % 8;
			if (wave < 0) wave += 8;
			// A dashed line every 5 px down x0 + 7, shifted by wave % 4, beside a solid line at x0
			// + 8.
			for (int y = y0 + 1 + wave % 4; y < y1 - 1; y += 5)
				drawThickLine(groundPx, x0 + 7, y, x0 + 7, Math.min(y1 - 1, y + 2), rgba(248, 252, 255, edge), 1);
			drawThickLine(groundPx, x0 + 8, y0 + 1, x0 + 8, y1 - 1, BufferUtils2.roundAlpha(edge, 0.55f, 120, 168, 230), 1);
		}
	}

	/**
	 * Tapered brush stroke from a to b as age runs 0..1: the head eases to b by age 0.40 while the
	 * tail chases to 42% of the way, so the stroke shows the span between tail and head. Three
	 * ribbons, dark, orange and pale, stack with half widths 4.6, 2.5 and 1.05 times bend; before
	 * age 0.75 an inner highlight and three short ticks are added.
	 */
	public void drawPenLineSlash(float ax, float ay, float bx, float by, float age, float bend, float warpAmount) {
		if (age <= 0f || age >= 1f) return;
		float fade = 1f - smootherstep((age - 0.34f) / 0.66f);
		int ink = Math.round(fade * 245f);
		int core = Math.round(fade * 252f);
		if (ink <= 12) return;
		float head = easeOutExpo(clamp(age / 0.40f, 0f, 1f));
		float tail = smootherstep(clamp((age - 0.24f) / 0.76f, 0f, 1f));
		tail *= 0.42f;
		float len = Math.max(1f, (float) Math.hypot(bx - ax, by - ay));
		// (nx, ny) is the unit normal to the stroke.
		float nx = -(by - ay) / len, ny = (bx - ax) / len;
		// Wave amplitude is 4.5% of the length, at most 5.5, times warpAmount: an 84 px slash with
		// 0.25 gives about 0.95.
		float thick = Math.min(5.5f, len * 0.045f) * warpAmount;
		float[] penSteps = {4.6f, 2.5f, 1.05f};
		int[] penColors = {rgba(16, 10, 14, ink), rgba(255, 168, 52, core), rgba(255, 250, 222, core)};

		for (int layer = 0; layer < penColors.length; layer++) {
			float over = penSteps[layer];
			for (int i = 0; i <= 18; i++) {
				float u = i / 18f;
				float vEnd = lerp(tail, head, u);
				float wave = (float) Math.sin(vEnd * Math.PI) * thick;
				float cx = lerp(ax, bx, vEnd) + nx * wave, cy = lerp(ay, by, vEnd) + ny * wave;
				// Width is zero at both ends of the visible span and fattest near its start, as
				// sharpness runs from 1.28 down to 0.72.
				float taper = (float) Math.pow(Math.sin(u * Math.PI), 0.72);
				float sharpness = 1.28f - u * 0.56f;
				// Half width shrinks by up to 32% with age but never below 0.4 px.
				float halfWidth = Math.max(0.4f, (1f - 0.32f * age) * (sharpness * taper * over * bend));
				ribbonX[i] = cx + nx * halfWidth;
				ribbonY[i] = cy + ny * halfWidth;
				// Side one fills slots 0..18 and side two 37 down to 19, 38 points in all.
				ribbonX[37 - i] = cx - nx * halfWidth;
				ribbonY[37 - i] = cy - ny * halfWidth;
			}
			fillPoly(overPx, ribbonX, ribbonY, 38, penColors[layer], 0);
		}

		if (age < 0.75f) {
			float wx = Float.NaN, wy = Float.NaN;
			// The inner highlight covers samples 3..15, skipping the thin ends; the first sample
			// only seeds the previous point.
			for (int i = 3; i <= 15; i++) {
				float u = i / 18f;
				float vEnd = lerp(tail, head, u);
				float wave = (float) Math.sin(vEnd * Math.PI) * thick;
				float taper = (float) Math.pow(Math.sin(u * Math.PI), 0.72);
				float inkWave = Interpolation.productAdd(bend, 4.2f, Interpolation.offsetProduct(u, 0.56f, 1.28f, taper), 1.2f);
				float cx = lerp(ax, bx, vEnd) + nx * (wave + inkWave);
				float cy = lerp(ay, by, vEnd) + ny * (wave + inkWave);
				if (!Float.isNaN(wx))
					drawThickLine(overPx, wx, wy, cx, cy, BufferUtils2.roundAlpha(fade, 170f, 255, 198, 92), 1);
				wx = cx;
				wy = cy;
			}
		}

		if (age >= 0.75f) return;
		float[] burst = {0.35f, 0.62f, 0.88f};
		for (int i = 0; i < burst.length; i++) {
			float u = lerp(tail, head, burst[i]);
			// Ticks sit at 35%, 62% and 88% of the visible span, 6, 8.5 and 11 px out on
			// alternating sides, times bend.
			float spread = (i * 2.5f + 6f) * ((i & 1) == 0 ? 1f : -1f) * bend;
			float tx = lerp(ax, bx, u) + nx * spread, ty = lerp(ay, by, u) + ny * spread;
			float tlen = 6f * age;
			// Each tick is 5.5 px long, parallel to the stroke, and slides forward by 6 * age.
			float x2 = tx + ny * tlen, y2 = ty + tlen * ((by - ay) / len);
			float x1 = x2 - ny * 5.5f, y1 = y2 - ((by - ay) / len) * 5.5f;
			drawThickLine(overPx, x1, y1, x2, y2, BufferUtils2.roundAlpha(fade, 210f, 20, 12, 16), 2);
			drawThickLine(overPx, x1, y1, x2, y2, BufferUtils2.roundAlpha(fade, 235f, 255, 210, 108), 1);
		}
	}

	/**
	 * Warning line from a to b on the ground layer: a dark lens-shaped ribbon, an amber centre
	 * line and, when charged, a bright dash running along it.
	 */
	public void drawPenLineTelegraph(float ax, float ay, float bx, float by, float flutter, float strength, boolean charged) {
		if (strength <= 0.02f) return;
		float pulse = 0.82f + 0.18f * (float) Math.sin(flutter * (charged ? 18f : 9f));
		float len = Math.max(1f, (float) Math.hypot(bx - ax, by - ay));
		float nx = -(by - ay) / len, ny = (bx - ax) / len;
		float thick = charged ? 5.2f : 3.6f;
		int ink = Math.min(195, Math.round(strength * (charged ? 150f : 92f) * pulse));
		int line = Math.min(250, Math.round(strength * (charged ? 242f : 178f) * pulse));

		for (int i = 0; i <= 16; i++) {
			float v = i / 16f;
			// Half width is 15% of thick at the ends and full at the middle.
			float wave = thick * (0.15f + 0.85f * (float) Math.pow(Math.sin(v * Math.PI), 0.55));
			float cx = lerp(ax, bx, v), cy = lerp(ay, by, v);
			ribbonX[i] = cx + nx * wave;
			ribbonY[i] = cy + ny * wave;
			// Mirror slots 33 - i close the 34-point outline.
			ribbonX[33 - i] = cx - nx * wave;
			ribbonY[33 - i] = cy - ny * wave;
		}
		fillPoly(groundPx, ribbonX, ribbonY, 34, rgba(18, 12, 16, ink), 0);
		drawThickLine(groundPx, ax, ay, bx, by, rgba(255, 168, 56, line), charged ? 2 : 1);

		if (!charged) return;
		float dash = (flutter * 2.8f) % 1f;
		float dx = Math.max(0f, dash - 0.18f), dy = dash;
		drawThickLine(groundPx, lerp(ax, bx, dx), lerp(ay, by, dx), lerp(ax, bx, dy), lerp(ay, by, dy),
				rgba(255, 250, 222, line), 2);
	}

	/**
	 * Amber wake along the pen's path: dark brown rim, amber body and pale yellow core, widening
	 * to 7.4 px at the end.
	 */
	public void drawPenSurgeWake(float[] px, float[] py, int n, float strength, float flutter) {
		if (n < 2 || strength <= 0.02f) return;
		drawEmergenceWakeRibbon(px, py, n, strength * 0.9f, flutter,
				96, 48, 22, 244, 162, 66, 255, 236, 178, 7.4f);
	}

	/**
	 * Dark tile with an amber 1 px border inset by 1; charged adds a bright bar across the middle
	 * from x0 + 3 to x0 + 12.
	 */
	public void drawPenTelegraphTile(int gx, int gy, float flutter, float strength, boolean charged) {
		if (strength <= 0.02f || gy < 6 || gy >= 28) return;
		int x0 = gx * 16, y0 = gy * 16, x1 = x0 + 15, y1 = y0 + 15;
		float jitter = 0.82f + 0.18f * (float) Math.sin(flutter * (charged ? 15f : 8f) + gx + gy);
		int interior = Math.min(165, Math.round(strength * (charged ? 105f : 68f) * jitter));
		int edge = Math.min(245, Math.round(strength * (charged ? 235f : 170f) * jitter));
		int line = rgba(255, 178, 66, edge);
		fillRect(groundPx, x0 + 1, y0 + 1, x1 - 1, y1 - 1, rgba(24, 16, 20, interior));
		drawThickLine(groundPx, x0 + 1, y0 + 1, x1 - 1, y0 + 1, line, 1);
		drawThickLine(groundPx, x0 + 1, y1 - 1, x1 - 1, y1 - 1, line, 1);
		drawThickLine(groundPx, x0 + 1, y0 + 1, x0 + 1, y1 - 1, line, 1);
		drawThickLine(groundPx, x1 - 1, y0 + 1, x1 - 1, y1 - 1, line, 1);
		if (charged)
			drawThickLine(groundPx, x0 + 3, y0 + 8, x0 + 12, y0 + 8, rgba(255, 240, 190, edge), 1);
	}

	/**
	 * Chain snapping between a and b, then draining toward b, over age 0..1.55: a flash and thrown
	 * links at the midpoint until 0.55, a stream of ink lanes (pen) or white pages until 1.35, and
	 * a burst of pages at b between 0.82 and 1.36.
	 */
	public void drawPhase2ChainSnapAndStream(float ax, float ay, float bx, float by, boolean pen, float age) {
		if (age < 0f || age >= 1.55f) return;
		float mx = (ax + bx) * 0.5f, my = Interpolation.sumScaleAdd(ay, by, 0.5f, 8f);

		if (age < 0.55f) {
			// This t is the snap's local time; a second t below times the stream.
			float t = age / 0.55f;
			int alpha = Math.round((1f - smootherstep((t - 0.25f) / 0.75f)) * 255f);
			// Flash arms grow to 24 px over the first 32% of the snap, the vertical arm 80% as
			// long.
			if (t < 0.32f) {
				float flash = easeOutExpo(t / 0.32f) * 24f;
				drawThickLine(overPx, mx - flash, my, mx + flash, my, rgba(255, 252, 236, alpha), 3);
				drawThickLine(overPx, mx, my - flash * 0.8f, mx, my + flash * 0.8f, rgba(255, 210, 122, alpha), 2);
			}
			for (int i = 0; i < 10; i++) {
				// Fan of chain links thrown over an arc starting at -0.9 pi.
				double angle = i / 9f * 3.1415927f * 1.8f - 2.8274333f;
				// Three throw distances, 14, 25 and 36 px, by i % 3.
				float dist = easeOutExpo(t) * (14f + (i % 3) * 11f);
				float tx = Interpolation.productAdd((float) Math.cos(angle), dist, 1.2f, mx);
				float ty = Interpolation.productAdd(t, 22f, t, Interpolation.productAdd((float) Math.sin(angle), dist, 0.85f, my));
				drawThickLine(overPx, tx - (float) Math.cos(angle) * 4f, ty - (float) Math.sin(angle) * 4f, tx, ty,
						rgba(255, 224, 152, alpha), 2);
				fillRect(overPx, tx - 1.5f, ty - 1f, tx + 1.5f, ty + 1.5f, rgba(76, 82, 98, alpha));
			}
		}

		float t = age / 1.35f;
		if (t < 1f) {
			float drainFade = 1f - smootherstep((t - 0.68f) / 0.32f);
			if (pen) {
				int ink = Math.round(drainFade * 244f);
				int line = Math.round(drainFade * 246f);
				// head runs ahead at 1.45 times t and tail follows 0.72 behind, so each lane shows
				// a window of up to 72% of the path that slides into b.
				float draw = t * 1.45f;
				float head = clamp(draw, 0f, 1f);
				float tail = clamp(draw - 0.72f, 0f, 1f);
				// Nothing is drawn while the window is under 4%.
				if (head - tail > 0.04f) {
					// Four lanes start 22 and 7.5 px above and below a, bow out by up to 10.5 px
					// midway, and converge near b.
					float[] offY = {-22f, -7.5f, 7.5f, 22f};
					float[] bowY = {-10.5f, -3.5f, 3.5f, 10.5f};
					float[] startLift = {4f, 0f, 0f, 4f};
					for (int s = 0; s < 4; s++) {
						for (int i = 0; i < 18; i++) {
							float l = lerp(tail, head, i / 17f);
							// eased bends the x spacing: 58% smootherstep and 42% linear.
							float eased = smootherstep(l) * 0.58f + 0.42f * l;
							streamX[i] = lerp(ax + startLift[s], bx, eased);
							float lane = lerp(ay + offY[s], Interpolation.diffScaleAdd(s, 1.5f, 1.2f, by), l);
							float bowed = (float) Math.sin(l * Math.PI) * bowY[s] + lane;
							// A 2 px ripple that dies to 0.6 px toward b.
							streamY[i] = (1f - l * 0.7f) * 2f * (float) Math.sin(s * 1.6f + l * 9f) + bowed;
						}
						// The amber ribbon goes first, then the thinner dark one over it as the
						// core.
						drawSmoothPolylineRibbon(overPx, streamX, streamY, 18, 2.05f, true, rgba(248, 184, 68, ink));
						drawSmoothPolylineRibbon(overPx, streamX, streamY, 18, 1.18f, true, rgba(14, 10, 18, line));
					}
				}
			} else {
				for (int i = 0; i < 24; i++) {
					// Seven start times 0.045 apart; each page crosses in 1.05.
					float pt = (age - (i % 7) * 0.045f) / 1.05f;
					if (pt < 0f || pt >= 1f) continue;
					// Side offsets run from -22 to 22 px: i 3 gives 33 - 22 = 11.
					float side = (float) (i * 11 % 45 - 22);
					float tx = lerp(ax, bx, smootherstep(pt));
					float ty = lerp(ay, by, pt) + side * (float) Math.sin(pt * Math.PI);
					float introFade = smoothstep(pt / 0.12f) * (1f - smootherstep((pt - 0.72f) / 0.28f));

					float sizeW = 3.6f, sizeH = 2.8f;
					draw3dWhiteBookPage(tx, ty, sizeW, sizeH, 1.4f, age * 9f + i, -age * 11f, i * 0.7f,
							introFade, false, false);
				}
			}
		}

		// Burst of pages at the far end of the chain.
		if (age >= 0.82f && age < 1.36f) {
			// The burst lasts 0.54.
			float rt = (age - 0.82f) / 0.54f;
			float fade = 1f - smoothstep(rt);
			float expand = easeOutExpo(rt) * 26f;
			int alpha = Math.round(fade * 245f);
			drawThickLine(overPx, bx - expand, by, bx + expand, by, rgba(255, 246, 212, alpha), 2);
			drawThickLine(overPx, bx, by - expand, bx, by + expand, rgba(255, 182, 72, alpha), 2);
			for (int i = 0; i < 8; i++) {
				float a = rt * 2.2f + i * 0.7853982f;
				float tx = Interpolation.productAdd((float) Math.cos(a), expand, 0.85f, bx);
				float ty = Interpolation.productAdd((float) Math.sin(a), expand, 0.72f, by);
				if (pen) {
					drawInked3dBookPage(tx, ty, 3.4f, 2.6f, 1.2f, rt * 8f + i, -rt * 9f, a, fade, 1f);
				} else {
					draw3dWhiteBookPage(tx, ty, 3.4f, 2.6f, 1.2f, rt * 8f + i, -rt * 9f, a, fade, false, false);
				}
			}
		}
	}


    /**
     * Lock-on mark for tile (tx, ty): dark fill, amber corner brackets and a crosshair on the
     * ground, a split nib hovering about 2.45 tiles above with a bob, a stem down to the tile
     * centre and a glint sliding down it. Rows outside 6..27 draw nothing.
     */
    public void drawSkyNibLockTelegraph( int tx,  int ty,  float gt) {
        if (ty < 6 || ty >= 28) return;
         float cx = (tx + 0.5F) * 16.0F;
         float cy = (ty + 0.5F) * 16.0F;
         // Pulse runs 0.68..1.0 at 18 rad per unit of gt; the nib bobs on the same phase.
         float pulse = 0.84F + (float) Math.sin(gt * 18.0F) * 0.16F;
         int cyanAlpha = Math.round(245.0F * pulse);
         int amberAlpha = Math.round(155.0F * pulse);
         int left = tx * 16;
         int top = ty * 16;
         int right = left + 15;
         int bottom = top + 15;
        fillRect(groundPx, left + 2, top + 2, right - 2, bottom - 2, BufferUtils2.rgbScaledAlpha(pulse, 92.0F, 20, 12, 18));
         int c = rgba(255, 188, 72, cyanAlpha);
         int ln = 1;
        drawThickLine(groundPx, left + 1, top + 1, left + 5, top + 1, c, ln);
        drawThickLine(groundPx, left + 1, top + 1, left + 1, top + 5, c, ln);
        drawThickLine(groundPx, right - 1, top + 1, right - 5, top + 1, c, ln);
        drawThickLine(groundPx, right - 1, top + 1, right - 1, top + 5, c, ln);
        drawThickLine(groundPx, left + 1, bottom - 1, left + 5, bottom - 1, c, ln);
        drawThickLine(groundPx, left + 1, bottom - 1, left + 1, bottom - 5, c, ln);
        drawThickLine(groundPx, right - 1, bottom - 1, right - 5, bottom - 1, c, ln);
        drawThickLine(groundPx, right - 1, bottom - 1, right - 1, bottom - 5, c, ln);
        drawThickLine(groundPx, cx - 3.0F, cy, cx + 3.0F, cy, rgba(255, 244, 198, cyanAlpha), ln);
        drawThickLine(groundPx, cx, cy - 3.0F, cx, cy + 3.0F, rgba(255, 244, 198, cyanAlpha), ln);
        // The nib hovers about two tiles above the target tile, with a falling glint below it.
         float nibBaseY = (ty - 2.45F) * 16.0F + (float) Math.sin(gt * 18.0F) * 1.1F;
         // Matches the fork tips at baseY + 14.5 in drawSpectralSplitNib, so the stem starts just
         // under the nib.
         float nibHalfH = 14.5F;
        // drop 0.08 spreads the tips by 0.52 px; roar 0.98 gives alpha 225.
        drawSpectralSplitNib(cx, nibBaseY, 0.08F, 0.98F);
        drawThickLine(groundPx, cx, nibBaseY + nibHalfH + 1.0F, cx, cy, rgba(24, 14, 18, amberAlpha), 2);
        // Dark stem on the ground, bright line on the overlay above it.
        drawThickLine(overPx, cx, nibBaseY + nibHalfH + 1.0F, cx, cy, BufferUtils2.rgbScaledAlpha(pulse, 210.0F, 255, 206, 96), ln);
         // The glint repeats 3.2 times per unit of gt, its tail trailing 16% of the stem behind.
         float sweep = (gt * 3.2F) % 1.0F;
         float sweepY = lerp(nibBaseY + nibHalfH + 2.0F, cy - 2.0F, sweep);
        drawThickLine(overPx, cx, lerp(nibBaseY + nibHalfH + 2.0F, cy - 2.0F, Math.max(0.0F, sweep - 0.16F)), cx, sweepY, rgba(255, 252, 228, 250), ln);
    }

    /**
     * Nib of two mirrored five-point forks around cx, with light slits down their inner edges and
     * a dark collar from 3 px above baseY to 1 px below. roar sets alpha, 230 at 1; drop pushes
     * the fork tips apart by up to 6.5 px each.
     */
    public void drawSpectralSplitNib( float cx,  float baseY,  float drop,  float roar) {
        // Nothing is drawn at roar 0.03 or less.
        if (roar <= 0.03F) return;
         int a = Math.round(clamp(roar, 0.0F, 1.0F) * 230.0F);
         float g = drop * 6.5F;
         int p = rgba(22, 14, 18, a);
        // Left fork — arcs outward, top broad, bottom narrow tapering into center.
        polyX[0] = cx - 2.0F;          polyY[0] = baseY - 11.0F;
        polyX[1] = cx - 9.5F - g * 0.45F; polyY[1] = baseY - 1.5F;
        polyX[2] = cx - 1.4F - g;      polyY[2] = baseY + 14.5F;
        polyX[3] = cx - 0.6F - g * 0.65F;
        polyY[3] = baseY + 12.5F;
        polyX[4] = cx - 1.5F;
        polyY[4] = baseY + 1.0F;
        fillPoly(overPx, polyX, polyY, 5, rgba(246, 178, 72, Math.round(a * 0.85F)), p);
        // Right fork.
        polyX[0] = cx + 2.0F;          polyY[0] = baseY - 11.0F;
        polyX[1] = cx + 9.5F + g * 0.45F; polyY[1] = baseY - 1.5F;
        polyX[2] = cx + 1.4F + g;      polyY[2] = baseY + 14.5F;
        polyX[3] = cx + 0.6F + g * 0.65F; polyY[3] = baseY + 12.5F;
        polyX[4] = cx + 1.5F;
        polyY[4] = baseY + 1.0F;
        fillPoly(overPx, polyX, polyY, 5, rgba(214, 138, 48, Math.round(a * 0.85F)), p);
        // Inner slit of light — the visible split seam between the two forks.
        drawThickLine(overPx, cx - 1.5F, baseY + 1.0F, cx - 1.4F - g, baseY + 14.5F, rgba(255, 248, 214, a), 1);
        drawThickLine(overPx, cx + 1.5F, baseY + 1.0F, cx + 1.4F + g, baseY + 14.5F, rgba(255, 248, 214, a), 1);
        // Dark collar band joining the forks, with light top and bottom edges.
         float ringY = baseY - 3.0F;
        fillRect(overPx, cx - 2.0F, ringY, cx + 2.0F, baseY + 1.0F, rgba(22, 14, 18, a));
        drawThickLine(overPx, cx - 2.0F, ringY, cx + 2.0F, ringY, rgba(255, 236, 176, a), 1);
        drawThickLine(overPx, cx - 2.0F, baseY + 1.0F, cx + 2.0F, baseY + 1.0F, rgba(255, 236, 176, a), 1);
    }

    /**
     * Wavy-edged sheet over x 129.6..238.4 and y 208.8..319.2 on the ground layer, with rule lines
     * for tile rows 13..19 and a margin line; ph moves the edge waves and reveal sets alpha.
     */
    public void drawUnfurledManuscript( float ph,  float reveal,  boolean skipEven,  boolean skipOdd) {
        if (reveal <= 0.02F) return;
         int a = Math.round(clamp(reveal, 0.0F, 1.0F) * 215.0F);
         float top = 208.8F;
         float bottom = 319.2F;
         float left = 129.6F;
         float right = 238.4F;
         float y = top;
         int n = 0;
        // Top edge
        for ( int i = 0; i <= 12; i++) {
             float t = (float) i / 12.0F;
            polyX[n] = lerp(left, right, t);
            // 13 top points plus 13 bottom points make a 26-point outline.
            polyY[n] = y + (float) Math.sin(ph * 2.5F + i * 1.9F) * 1.1F;
            n++;
        }
        y = bottom;
        // Bottom edge (reverse)
        for ( int i = 0; i <= 12; i++) {
             float t = (float) i / 12.0F;
            // The bottom edge runs right to left so the outline closes without crossing.
            polyX[n] = lerp(right, left, t);
            polyY[n] = y + (float) Math.cos(i * 1.7F - ph * 2.5F) * 1.1F;
            n++;
        }
        fillPoly(groundPx, polyX, polyY, n, rgba(228, 238, 255, Math.round(clamp(reveal, 0.0F, 1.0F) * 56.0F)), BufferUtils2.rgbScaledAlpha(a, 0.72F, 196, 218, 248));
         float contentLeft = 132.6F;
         float contentRight = 235.4F;
        for ( int ty = 13; ty <= 19; ty++) {
             // even is set for odd ty; skipEven drops those rows and skipOdd drops the others.
             boolean even = (ty & 1) == 1;
            if (even && skipEven || !even && skipOdd) continue;
             // Two rules per row, 6 px above and below the row centre.
             float cy = (ty + 0.5F) * 16.0F;
             int ruleA = Math.round(a * 0.48F);
            drawThickLine(groundPx, contentLeft, cy - 6.0F, contentRight, cy - 6.0F, rgba(176, 204, 242, ruleA), 1);
            drawThickLine(groundPx, contentLeft, cy + 6.0F, contentRight, cy + 6.0F, rgba(176, 204, 242, ruleA), 1);
        }
        drawThickLine(groundPx, 138.6F, 211.8F, 138.6F, 316.2F, BufferUtils2.rgbScaledAlpha(a, 0.55F, 214, 152, 128), 1);
    }

    /**
     * Ink stain on tile (tx, ty): a ten-point wobbly blob, an inner bead, a dot and two amber
     * glint strokes with a spot. seed fixes the shape per tile, so a stain looks the same every
     * frame.
     */
    public void drawWetInkTile( int tx,  int ty,  float gt,  float wet) {
        if (wet <= 0.03F || ty < 6 || ty >= 28) return;
         // seed is 0..12; tx 2 and ty 10 give 232 % 13 = 11, so ox = 1 and oy = -1.
         int seed = (ty * 17 + tx * 31) % 13;
         float ox = seed % 3 - 1.0F;
         float oy = (seed / 3) % 3 - 1.0F;
         float wetAlpha = wet * 188.0F;
         int pool = Math.min(220, Math.round(wetAlpha));
         int edge = Math.min(160, Math.round(124.0F * wet));
         // shimmer runs 0.3..1.0 and travels across tiles with gt.
         float shimmer = 0.65F + (float) Math.sin(ty * 0.9F + (tx * 1.1F + gt * 4.5F)) * 0.35F;
         float cx = tx * 16 + 8.0F + ox * 0.6F;
         float cy = ty * 16 + 8.0F + oy * 0.6F;
         int n = 0;
        for ( int i = 0; i < 10; i++) {
             float a = (float) i / 10.0F * 6.2831855F;
             // Radius 4.6 ± 1.8 ± 0.9, between 1.9 and 7.3 px.
             float r = 4.6F + (float) Math.sin(i * 2.3F + seed) * 1.8F + (float) Math.cos(i * 3.7F - seed) * 0.9F;
            polyX[n] = cx + (float) Math.cos(a + seed * 0.3F) * r;
            polyY[n] = Interpolation.mulMulAdd((float) Math.sin(a + seed * 0.3F), r, 0.86F, cy);
            n++;
        }
        fillPoly(groundPx, polyX, polyY, n, rgba(14, 10, 16, pool), rgba(58, 36, 26, edge));
        // Inner bead.
        fillRect(groundPx, cx + (float) Math.cos(seed + 0.8F) * 6.4F - 1.0F, cy + (float) Math.sin(seed + 0.8F) * 5.6F - 1.0F, cx + (float) Math.cos(seed + 0.8F) * 6.4F + 1.0F, cy + (float) Math.sin(seed + 0.8F) * 5.6F + 1.0F, rgba(18, 12, 20, pool));
        blendPx(groundPx, BufferUtils2.roundMulAdd((float) Math.cos(seed + 3.5F), 6.0F, cx), BufferUtils2.roundMulAdd((float) Math.sin(seed + 3.5F), 5.2F, cy), rgba(24, 16, 22, pool));
        // Amber glints on the stain.
         int emberA = Math.min(225, Math.round(wetAlpha * shimmer));
         int ember = rgba(242, 172, 68, emberA);
        drawThickLine(groundPx, cx - 2.4F, cy - 1.2F, cx - 0.8F, cy - 2.3F, ember, 1);
        drawThickLine(groundPx, cx - 0.8F, cy - 2.3F, cx + 1.2F, cy - 1.8F, ember, 1);
        blendPx(groundPx, Math.round(cx + 2.0F), Math.round(cy + 1.2F), BufferUtils2.rgbScaledAlpha(emberA, 0.85F, 255, 232, 162));
    }

    /**
     * Pale blue wake along the path with six white pages scattered along it, more opaque toward
     * the end.
     */
    public void drawWhitePaperSurgeWake( float[] px,  float[] py,  int n,  float strength,  float gt) {
        if (n < 2 || strength <= 0.02F) return;
         float wStr = strength * 0.88F;
        drawEmergenceWakeRibbon(px, py, n, wStr, gt, 74, 112, 176, 172, 218, 255, 248, 252, 255, 7.4F);
        // Six white pages scattered along the wake.
         float[][] pages = {
                {0.24F, -12.0F, 3.0F, 3.0F, 2.4F, 0.4F},
                {0.38F, 10.0F, 2.0F, 3.3F, 2.6F, 1.3F},
                {0.52F, -14.0F, -1.0F, 3.8F, 3.0F, 2.2F},
                {0.66F, 11.0F, -2.0F, 4.0F, 3.2F, 3.3F},
                {0.78F, -10.0F, 1.0F, 3.9F, 3.1F, 4.4F},
                {0.89F, 9.0F, -1.0F, 3.5F, 2.8F, 5.5F},
        };
        // Each row: position along the path (0..1 in segments), side offset, lift, half width,
        // half height and a phase for the spin.
        for ( float[] pg : pages) {
             float t = pg[0];
             // Position by segment count: with n 5, 0.52 gives segment 2.08, i0 2 and 8% of the
             // way to point 3; capping i0 at n - 2 keeps i0 + 1 in range.
             float seg = t * (n - 1);
             int i0 = Math.min(n - 2, (int) seg);
             float tloc = seg - i0;
            float sx = lerp(px[i0], px[i0 + 1], tloc);
             float sy = lerp(py[i0], py[i0 + 1], tloc);
             float side = pg[1];
             float lift = pg[2];
             // Alpha factor rises from about 0.52 at the first page to the cap of 1 at the last,
             // then scaled by 0.94 * strength.
             float alpha = clamp(0.32F + t * 0.85F, 0.0F, 1.0F) * (strength * 0.94F);
            draw3dWhiteBookPageTo(groundPx, sx + side, sy + lift, pg[3], pg[4], 1.6F, gt * 8.0F + pg[5], pg[5] * 1.35F - gt * 9.0F, gt * 3.8F + pg[5] * 0.7F, alpha, false, false);
        }
    }

    /**
     * Chain of forged links from a to b along evalSharedChainCurve, where ctrl1x, ctrl1y, ctrl2x
     * and ctrl2y go in as its sag, bias, amp and phase. One link per step, at least 10, about
     * every 3.2 px of straight distance; each is turned by a central-difference tangent and drawn
     * on layer 2, so it shows over gaps, through grate slits and not over solid bridge. Colour
     * runs from pale blue at a to amber at b.
     */
    public void drawHeavySharedChain( float ax,  float ay,  float bx,  float by,  float ctrl1x,  float ctrl1y,  float ctrl2x,  float ctrl2y,  float alpha,  float halfLenStart,  float halfLenEnd,  float warmBoost) {
        if (alpha <= 0.01F) return;
         int steps = Math.max(10, (int) ((float) Math.hypot(bx - ax, by - ay) / 3.2F));
         // 160 px gives 50 steps and delta 1/75; shorter chains keep delta at most 1/20.
         float delta = 1.0F / Math.max(20.0F, steps * 1.5F);
        for ( int i = 0; i <= steps; i++) {
             float t = (float) i / (float) steps;
            evalSharedChainCurve(ax, ay, bx, by, ctrl1x, ctrl1y, ctrl2x, ctrl2y, t, chainPtA);
             // At the ends tb or tf clamps to 0..1, making the difference one-sided.
             float tb = Math.max(0.0F, t - delta);
             float tf = Math.min(1.0F, t + delta);
            evalSharedChainCurve(ax, ay, bx, by, ctrl1x, ctrl1y, ctrl2x, ctrl2y, tb, chainPtB);
             float tbX = chainPtB[0];
             float tbY = chainPtB[1];
            evalSharedChainCurve(ax, ay, bx, by, ctrl1x, ctrl1y, ctrl2x, ctrl2y, tf, chainPtB);
             float tfX = chainPtB[0];
             float tfY = chainPtB[1];
             float tx = tfX - tbX;
             float ty = tfY - tbY;
             float len = Math.max(0.001F, (float) Math.hypot(tx, ty));
             int r = Math.round(lerp(226.0F, 255.0F, t));
             int g = Math.round(lerp(236.0F, 174.0F, t));
             int b = Math.round(lerp(255.0F, 76.0F, t));
             // 4t(1 - t): 0 at both ends and 1 in the middle.
             float taper = (1.0F - t) * (4.0F * t);
             float halfT0 = Interpolation.taperedWidth(taper, 0.32F, 1.0F, lerp(halfLenStart, halfLenEnd, t));
            // halfT0 lands in the heat slot, 1.0 in mix and warmBoost in glow.
            drawForgedLink(2, chainPtA[0], chainPtA[1], tx / len, ty / len, i, r, g, b, halfT0, 1.0F, warmBoost, alpha);
        }
    }

    /**
     * Maps upper to layer 1, ground under the chain, and false to layer 0, overPx; the rest pass
     * through by position, so halfLen, halfWid and warmBoost become heat, mix and glow.
     */
    private void drawForgedLink( boolean upper,  float cx,  float cy,  float tx,  float ty,  int idx,  int r,  int g,  int b,  float halfLen,  float halfWid,  float warmBoost,  float alpha) {
        drawForgedLink(upper ? 1 : 0, cx, cy, tx, ty, idx, r, g, b, halfLen, halfWid, warmBoost, alpha);
    }

	/**
	 * Zeroes both layers to transparent; draw calls only blend over what is there, so anything not
	 * cleared carries over into the next frame.
	 */
	public void clearBuffers() {
		Arrays.fill(groundPx, 0);
		Arrays.fill(overPx, 0);
	}

	/**
	 * A book slamming shut at (cx, cy) as t runs from 0 to 1. The covers swing from lying open to
	 * standing shut by t 0.42, with pages leaves inside each cover, then a ring of white streaks
	 * marks the clap and the shut book fades out from t 0.55.
	 */
	public void draw3dBookClap(float cx, float cy, float t, int pages) {
		if (t <= 0f || t >= 1f) return;
		float fade = 1f - smootherstep((t - 0.55f) / 0.45f);
		int a8 = Math.round(fade * 250f);
		if (a8 <= 8) return;
		float close = clamp(t / 0.42f, 0f, 1f);
		// peek is 1.45 rad at t 0, about 1.09 at t 0.21 and 0 (shut) from t 0.42.
		float peek = (1f - close * close) * 1.45f;
		for (int dir = -1; dir <= 1; dir += 2) {
			drawBookLeaf(cx, cy, dir, peek, 13f, 9f, rgba(52, 60, 88, a8), rgba(16, 12, 18, a8), false, a8);
			// Each page opens less than the cover: with 3 pages the factors are 0.875, 0.75 and
			// 0.625, and pages are drawn after the cover so they sit on it.
			for (int p = 1; p <= pages; p++)
				drawBookLeaf(cx, cy, dir, peek * (1f - p / (pages + 1f) * 0.5f), 12f, 8.2f,
						rgba(244, 248, 255, a8), rgba(120, 130, 158, a8), true, a8);
		}
		if (t >= 0.38f && t < 0.70f) {
			float k = (t - 0.38f) / 0.32f;
			int fa = Math.round((1f - k) * 240f);
			// Eight streaks 45° apart slide outward and fade between t 0.38 and 0.70.
			float r0 = 6f + k * 10f, r1 = 10f + k * 18f;
			for (int i = 0; i < 8; i++) {
				double ang = i * Math.PI / 4.0;
				float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
				drawThickLine(overPx, cx + ca * r0, cy + sa * r0, cx + ca * r1, cy + sa * r1, rgba(255, 252, 236, fa), 1);
			}
		}
	}

	/**
	 * Stage-one shadow state at time t for the left (depth < 0) or right shadow: out[0], out[1]
	 * are the position in tiles, out[2] the stretch and out[3] the strength. The shadows glide up
	 * the bridge from row 26.5 to row 15.5 between 0.2 s and 2.3 s; outside that out[0] is NaN.
	 */
	private void evalAct1State(float t, int depth, float[] out) {
		// Example: t 1.25 gives u 0.5, e 0.5, row 21 and x 11.5 ± 1.4 plus a wobble of at most 0.3
		// that dies out as e reaches 1.
		float u = (t - 0.2f) / 2.1f;
		if (u < 0f || u > 1f) {
			out[0] = Float.NaN;
			out[1] = out[2] = out[3] = 0f;
			return;
		}
		float e = smootherstep(u);
		float side = depth < 0 ? -1f : 1f;
		out[0] = 11.5f + side * (1.0f + 0.8f * e) + (float) Math.sin(u * 9f + (depth < 0 ? 0f : 2f)) * 0.6f * (1f - e);
		out[1] = lerp(26.5f, 15.5f, e);
		// Stretch peaks at 1.5 mid-glide.
		out[2] = 1f + 0.5f * (float) Math.sin(u * Math.PI);
		// Strength fades in over the first 15% of u and out over the last 20%.
		out[3] = smoothstep(u / 0.15f) * (1f - smoothstep((u - 0.8f) / 0.2f));
	}

	/**
	 * Point at t along the shared chain from a to b, written to out. sag pulls the middle down and
	 * is 0 at both ends; a positive bias moves the lowest point toward b, a negative one toward a;
	 * amp and phase add a travelling ripple that also vanishes at the ends.
	 */
	private static void evalSharedChainCurve(float ax, float ay, float bx, float by, float sag, float bias, float amp, float phase, float t, float[] out) {
		// The lowest point is where u is 0.5: bias 1 puts it at t ≈ 0.71, bias 0.5 at t ≈ 0.62.
		// The clamp keeps u in range for biases beyond ±1.
		float u = clamp(t - bias * t * (1f - t), 0f, 1f);
		out[0] = lerp(ax, bx, t);
		out[1] = lerp(ay, by, t) + sag * (float) Math.sin(u * Math.PI)
				+ amp * (float) Math.sin(t * Math.PI) * (float) Math.sin(phase + t * 9.4f);
	}

	/**
	 * Fills a ribbon of the given half width along the first n points of xs/ys (n up to 32). With
	 * taper the ribbon narrows to 35% at both ends.
	 */
	private void drawSmoothPolylineRibbon(int[] buf, float[] xs, float[] ys, int n, float halfWidth, boolean taper, int color) {
		if (n < 2) return;
		for (int i = 0; i < n; i++) {
			// Normals come from the neighbouring points, one-sided at the ends, so a corner gets
			// an averaged direction.
			int i0 = Math.max(0, i - 1), i1 = Math.min(n - 1, i + 1);
			float dx = xs[i1] - xs[i0], dy = ys[i1] - ys[i0];
			float len = Math.max(0.001f, (float) Math.hypot(dx, dy));
			// With taper the width is 35% at the ends and full at the middle point.
			float w = taper ? halfWidth * (0.35f + 0.65f * (float) Math.sin(Math.PI * i / (n - 1))) : halfWidth;
			float nx = -dy / len * w, ny = dx / len * w;
			ribbonX[i] = xs[i] + nx;
			ribbonY[i] = ys[i] + ny;
			ribbonX[2 * n - 1 - i] = xs[i] - nx;
			ribbonY[2 * n - 1 - i] = ys[i] - ny;
		}
		// 2n must stay within the 64 slots of ribbonX and scanHits.
		fillPoly(buf, ribbonX, ribbonY, 2 * n, color, 0);
	}

	/**
	 * Flat shade for one half of a page from the triangle i0, i1, i2 of tmpX3/tmpY3/tmpZ3. The
	 * light comes from the upper left front. faceVis[0] gets how squarely the half faces the eye,
	 * 0 edge-on and 1 flat.
	 */
	private int shadePageFacet(int i0, int i1, int i2, int a255, float[] faceVis) {
		computeNormal(i0, i1, i2);
		faceVis[0] = Math.abs(normTmp[2]);
		// abs lights both sides of the paper alike, so a page turned over is not darkened; lit 0
		// gives (178, 186, 206) and lit 1 white.
		float lit = Math.abs(-0.40f * normTmp[0] - 0.55f * normTmp[1] + 0.73f * normTmp[2]);
		return rgba(Math.round(lerp(178f, 255f, lit)), Math.round(lerp(186f, 255f, lit)), Math.round(lerp(206f, 255f, lit)), a255);
	}

	/**
	 * Projects a book point for drawBookLeaf. The book is seen from slightly above (the view tilts
	 * 0.55 rad about the x axis, so depth shows as height), with the page perspective: eye at z 68,
	 * divisor floored at 24. out[0], out[1] get the screen point.
	 */
	private void projBookPt(float cx, float cy, float x, float y, float z, float[] out) {
		float c = (float) Math.cos(0.55), s = (float) Math.sin(0.55);
		// Tilts about x by 0.55 rad before the same perspective the pages use.
		float vy = y * c - z * s, vz = y * s + z * c;
		float k = 68f / Math.max(24f, 68f - vz);
		out[0] = cx + x * k;
		out[1] = cy + vy * k;
	}

	/** Rotates (x, y, z) about x by rx, then about y by ry, then about z by rz, into out[off..off+2]. */
	private static void rot3d(float x, float y, float z, float rx, float ry, float rz, float[] out, int off) {
		// The order of the three turns matters: the same angles in another order give another
		// pose.
		float c = (float) Math.cos(rx), s = (float) Math.sin(rx);
		float y1 = y * c - z * s, z1 = y * s + z * c;
		c = (float) Math.cos(ry);
		s = (float) Math.sin(ry);
		float x2 = x * c + z1 * s, z2 = z1 * c - x * s;
		c = (float) Math.cos(rz);
		s = (float) Math.sin(rz);
		out[off] = x2 * c - y1 * s;
		out[off + 1] = x2 * s + y1 * c;
		out[off + 2] = z2;
	}

	/**
	 * Chain link colour: the base moves toward the tint by heat * mix, then toward white by glow.
	 * a is the alpha from 0 to 1.
	 */
	private static int mixRgb(int r, int g, int b, int tr, int tg, int tb, float heat, float mix, float glow, float a) {
		// Example: heat 0.5, mix 1, glow 0 is halfway from base to tint; glow 1 gives white
		// whatever the tint.
		float k = clamp(heat * mix, 0f, 1f), w = clamp(glow, 0f, 1f);
		return rgba(Math.round(lerp(lerp(r, tr, k), 255f, w)), Math.round(lerp(lerp(g, tg, k), 255f, w)),
				Math.round(lerp(lerp(b, tb, k), 255f, w)), Math.round(clamp(a, 0f, 1f) * 255f));
	}

	/** Fan shield facet colour, darkened toward ink (22, 14, 18) by up to 80% as inkMix rises. */
	private static int flashOrigamiCol(int r, int g, int b, float inkMix, int a8) {
		// At inkMix 1 a channel of 246 becomes 246 + (22 - 246) * 0.8 ≈ 67.
		float k = clamp(inkMix, 0f, 1f) * 0.8f;
		return rgba(Math.round(lerp(r, 22f, k)), Math.round(lerp(g, 14f, k)), Math.round(lerp(b, 18f, k)), a8);
	}

	/**
	 * Origami wall colour: the paper colour moves to the inked colour (ir, ig, ib) by inkMix, then
	 * toward amber (255, 178, 66) by up to 35% of the bloom.
	 */
	private static int mixOrigamiCol(int r, int g, int b, int ir, int ig, int ib, float inkMix, float bloom, int a8) {
		// Example: white with inkMix 0 and bloom 1 keeps red at 255 and pulls blue to 255 + (66 -
		// 255) * 0.35 ≈ 189.
		float k = clamp(inkMix, 0f, 1f), f = clamp(bloom, 0f, 1f) * 0.35f;
		return rgba(Math.round(lerp(lerp(r, ir, k), 255f, f)), Math.round(lerp(lerp(g, ig, k), 178f, f)),
				Math.round(lerp(lerp(b, ib, k), 66f, f)), a8);
	}

	private void fillQuad(int[] buf, float[] xs, float[] ys, int fill, int edge) {
		// A four-point fillPoly.
		fillPoly(buf, xs, ys, 4, fill, edge);
	}

	/**
	 * Even-odd scanline fill of the first n points, sampled at whole pixels, then a 1 px outline
	 * in edge unless edge is 0. n must stay at or below 64, the size of scanHits.
	 */
	private void fillPoly(int[] buf, float[] xs, float[] ys, int n, int fill, int edge) {
		float minY = ys[0], maxY = ys[0];
		for (int i = 1; i < n; i++) {
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		// Rows are sampled at whole y and clipped to buffer rows 96..447.
		int y0 = Math.max(96, (int) Math.ceil(minY)), y1 = Math.min(447, (int) Math.floor(maxY));
		for (int y = y0; y <= y1; y++) {
			int hits = 0;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				float yi = ys[i], yj = ys[j];
				// Half-open test: an edge counts only when exactly one end is at or before y, so a
				// vertex shared by two edges is counted once and horizontal edges never.
				if ((yi <= y) == (yj <= y)) continue;
				float x = xs[i] + (y - yi) / (yj - yi) * (xs[j] - xs[i]);
				int k = hits++;
				// Insertion sort keeps the crossings in ascending x as they are found.
				while (k > 0 && scanHits[k - 1] > x) {
					scanHits[k] = scanHits[k - 1];
					k--;
				}
				scanHits[k] = x;
			}
			// Even-odd pairs: pixels from the ceiling of the left crossing to the floor of the
			// right are filled, clipped to 0..367.
			for (int k = 0; k + 1 < hits; k += 2) {
				int xa = Math.max(0, (int) Math.ceil(scanHits[k])), xb = Math.min(367, (int) Math.floor(scanHits[k + 1]));
				for (int x = xa; x <= xb; x++) blendPx(buf, x, y, fill);
			}
		}
		// An edge of 0, which is also fully transparent black, means no outline.
		if (edge == 0) return;
		for (int i = 0, j = n - 1; i < n; j = i++)
			drawThickLine(buf, xs[j], ys[j], xs[i], ys[i], edge, 1);
	}

	/**
	 * Steps along the longer axis and blends a span of width pixels across it at each step, so no
	 * pixel of one line is blended twice. Pixels sit at whole coordinates.
	 */
	private void drawThickLine(int[] buf, float x0, float y0, float x1, float y1, int color, int width) {
		float dx = x1 - x0, dy = y1 - y0;
		// Span across the line: width 1 covers offset 0, width 2 covers 0..1, width 3 covers
		// -1..1.
		int lo = -(width - 1) / 2, hi = width / 2;
		// Steps along x for shallow lines and along y for steep ones; a zero-length line falls in
		// the x branch and draws one span at the rounded start.
		if (Math.abs(dx) >= Math.abs(dy)) {
			// The loop range is clipped one width beyond the buffer; blendPx drops whatever is
			// still outside.
			int xa = Math.max(-width, Math.round(Math.min(x0, x1))), xb = Math.min(368 + width, Math.round(Math.max(x0, x1)));
			float slope = dx == 0f ? 0f : dy / dx;
			for (int x = xa; x <= xb; x++) {
				int y = Math.round(y0 + (x - x0) * slope);
				for (int j = lo; j <= hi; j++) blendPx(buf, x, y + j, color);
			}
		} else {
			int ya = Math.max(96 - width, Math.round(Math.min(y0, y1))), yb = Math.min(448 + width, Math.round(Math.max(y0, y1)));
			// dy cannot be zero here, since this branch needs |dy| above |dx|.
			float slope = dx / dy;
			for (int y = ya; y <= yb; y++) {
				int x = Math.round(x0 + (y - y0) * slope);
				for (int j = lo; j <= hi; j++) blendPx(buf, x + j, y, color);
			}
		}
	}

	/** Blends color over the whole-pixel rectangle from (x0, y0) to (x1, y1), both corners included. */
	private void fillRect(int[] buf, float x0, float y0, float x1, float y1, int color) {
		// Corners round to the nearest pixel, so (x - 1, y - 1) to (x + 1, y + 1) covers 3 by 3.
		int ix0 = Math.max(0, Math.round(x0)), ix1 = Math.min(367, Math.round(x1));
		int iy0 = Math.max(96, Math.round(y0)), iy1 = Math.min(447, Math.round(y1));
		for (int y = iy0; y <= iy1; y++)
			for (int x = ix0; x <= ix1; x++)
				blendPx(buf, x, y, color);
	}

	// Writes the pixel as it is, without blending.
	private void putPx(int[] buf, int x, int y, int color) {
		// Unlike blendPx, alpha is ignored: the colour replaces the pixel outright.
		int ly = y - 96;
		if (x < 0 || x >= 368 || ly < 0 || ly >= 352) return;
		buf[ly * 368 + x] = color;
	}

	// Packs RGBA8888 with red in the top byte, as blendPx reads it.
	private static int rgba(int r, int g, int b, int a) {
		// Each channel is masked to 8 bits, so 256 wraps to 0 rather than saturating.
		return (r & 255) << 24 | (g & 255) << 16 | (b & 255) << 8 | (a & 255);
	}

	private static float randRange(Random rng, float lo, float hi) {
		// Uniform in [lo, hi), as nextFloat returns values in [0, 1).
		return lo + rng.nextFloat() * (hi - lo);
	}

	private static float randSign(Random rng) {
		// Even odds of +1 or -1; it consumes one value from rng like any other draw.
		return rng.nextBoolean() ? 1f : -1f;
	}

	// Lower zOrd first, so nearer pages are drawn over farther ones.
	private static int compareBookPageSpecs(BookPageSpec a, BookPageSpec b) {
		return Float.compare(a.zOrd, b.zOrd);
	}

	public static float lerp(float a, float b, float t) {
		// t is not clamped, so values outside 0..1 extrapolate.
		return a + (b - a) * t;
	}

	/** Cubic smoothstep of x clamped to 0..1. */
	public static float smoothstep(float x) {
		// Example: x 0.25 gives 0.0625 * 2.5 ≈ 0.156.
		x = clamp(x, 0f, 1f);
		return x * x * (3f - 2f * x);
	}

	/** Quintic smootherstep of x clamped to 0..1: flat first and second slope at both ends. */
	public static float smootherstep(float x) {
		x = clamp(x, 0f, 1f);
		// Example: x 0.25 gives about 0.104; the result stays within 0..1.
		return x * x * x * (x * (x * 6f - 15f) + 10f);
	}

	public static float easeOutExpo(float t) {
		// Exactly 1 only through the t >= 1 branch; at t 0.5 it is 1 - 2^-5 ≈ 0.969, and negative
		// t is not clamped, so it goes below 0.
		return t >= 1f ? 1f : 1f - (float) Math.pow(2.0, -10.0 * t);
	}

	/** 0 at t 0 and 1 at t 1, overshooting past 1 in between; a larger s overshoots more. */
	public static float easeOutBack(float t, float s) {
		float u = t - 1f;
		// With s 1.18, t 0.5 gives 1 - 2.18 / 8 + 1.18 / 4 ≈ 1.0225.
		return 1f + (s + 1f) * u * u * u + s * u * u;
	}

	/** Cubic Hermite curve from p0 with slope m0 to p1 with slope m1, at t from 0 to 1. */
	public static float hermite(float p0, float m0, float p1, float m1, float t) {
		float t2 = t * t, t3 = t2 * t;
		// Example: hermite(0, 0, 1, 0, 0.5) = -0.25 + 0.75 = 0.5.
		return (2f * t3 - 3f * t2 + 1f) * p0 + (t3 - 2f * t2 + t) * m0 + (-2f * t3 + 3f * t2) * p1 + (t3 - t2) * m1;
	}
}
