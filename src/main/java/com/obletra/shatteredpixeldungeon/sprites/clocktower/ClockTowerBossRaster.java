package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;

import java.util.Arrays;
import java.util.Random;

/**
 * Rasterises the boss arena into two RGBA8888 layers, groundPx and overPx, each 368×352 (23 tiles
 * × 22 tiles of 16 px). World y is shifted up by 96, six tile rows, before indexing. The scratch
 * arrays below are shared by every draw, so one instance must not draw on two threads at once.
 */
public class ClockTowerBossRaster {

	/**
	 * One page of the page swarm. tier is 2 for the eight hand-placed fan pages, 1 for the 24 mid
	 * pages and 0 for the 18 small pages.
	 */
	public static final class BookPageSpec {
		float ang, dist, delay, life, bend;
		boolean spread;
		float hw, hh;
		float rx0, ry0, rz0, wrx, wry, wrz, swirl, fall, zOrd;
		int tier;

		private BookPageSpec() {}
	}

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
	 * Indexed as (y - 96) * 368 + x. Every writer drops pixels outside this area.
	 */
	public final int[] groundPx = new int[368 * 352];
	public final int[] overPx = new int[368 * 352];

	private final boolean[] solidBridgeMask = new boolean[368 * 352];
	private final boolean[] grateSlotMask = new boolean[368 * 352];
	private final boolean[] statueTileMask = new boolean[23 * 34];

	private final float[] shadowBufA = new float[48 * 48];
	private final float[] shadowBufB = new float[48 * 48];

	private final float[] tmpX3 = new float[6], tmpY3 = new float[6], tmpZ3 = new float[6];
	private final float[] tmpX2 = new float[6], tmpY2 = new float[6];
	private final float[] polyX = new float[64], polyY = new float[64];
	private final float[] scanHits = new float[64];
	private final float[] ribbonX = new float[64], ribbonY = new float[64];
	private final float[] streamX = new float[24], streamY = new float[24];
	private final float[] act1Cur = new float[4], act1Nxt = new float[4], act1Prv = new float[4];
	private final float[] chainEdgeLR = new float[2];
	private final float[] chainPtA = new float[2], chainPtB = new float[2];
	private final float[] rotTmp = new float[3];
	private final float[] normTmp = new float[3];
	private final float[] faceVisL = new float[1];
	private final float[] faceVisR = new float[1];

	private final BookPageSpec[] pageSwarm;

	public ClockTowerBossRaster() {
		buildGeometryMasks();
		pageSwarm = buildBookPageSwarm();
	}

	/**
	 * On open gaps the pixel goes to the over layer. On solid bridge it is visible only through
	 * grate slots, and there it is drawn on the ground layer. Solid non-grate pixels are never
	 * written.
	 */
	private void blendDynamicSharedChainPx(int x, int y, int overColor, int groundColor) {
		int lx = x, ly = y - 96;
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
		int sa = color & 255;
		if (sa <= 0) return;
		int idx = ly * 368 + lx;
		if (sa >= 255) {
			buf[idx] = color;
			return;
		}
		int dst = buf[idx];
		int da = dst & 255;
		if (da == 0) {
			buf[idx] = color;
			return;
		}
		int sr = color >>> 24 & 255, sg = color >>> 16 & 255, sb = color >>> 8 & 255;
		int dr = dst >>> 24 & 255, dg = dst >>> 16 & 255, db = dst >>> 8 & 255;
		// Unpremultiplied source-over. Opaque red under 50% white (alpha 128) gives outA 255 and
		// colour (255,128,128). The largest product, 255*255*254, still fits in an int.
		int outA = da * (255 - sa) / 255 + sa;
		if (outA <= 0) return;
		int outR = (dr * da * (255 - sa) / 255 + sr * sa) / outA;
		int outG = (dg * da * (255 - sa) / 255 + sg * sa) / outA;
		int outB = (db * da * (255 - sa) / 255 + sb * sa) / outA;
		buf[idx] = rgba(Math.min(255, outR), Math.min(255, outG), Math.min(255, outB), Math.min(255, outA));
	}

	private void blendUnderChainPx(int x, int y, int color) {
		int lx = x, ly = y - 96;
		if (lx < 0 || lx >= 368 || ly < 0 || ly >= 352) return;
		int idx = ly * 368 + lx;
		if (solidBridgeMask[idx] && !grateSlotMask[idx]) return;
		blendPx(groundPx, x, y, color);
	}

	/**
	 * Bridge pixel edges for a world x. Tile columns 13..19 use the wider span 126..242, all
	 * others 142..226; cxf 240 is column 15, so wide. out needs length 2 or more.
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
	 * Adds a warm tint scaled by intensity and keeps alpha. At intensity 1 it adds 95, 86 and 64,
	 * clamped to 255.
	 */
	private static int brighten(int c, float intensity) {
		if (intensity <= 0.001f) return c;
		int r = c >>> 24 & 255, g = c >>> 16 & 255, b = c >>> 8 & 255, a = c & 255;
		r = Math.min(255, (int) (intensity * 95 + r));
		g = Math.min(255, (int) (intensity * 86 + g));
		b = Math.min(255, (int) (intensity * 64 + b));
		return rgba(r, g, b, a);
	}

	private BookPageSpec[] buildBookPageSwarm() {
		// The fixed seed makes the swarm identical on every run. The order of rng calls is part of
		// it, so adding or moving one call reshuffles every later page.
		Random rng = new Random(20261204L);
		// 8 fan rows + 24 + 18 fill exactly 50 slots. Changing any count needs this size to match.
		BookPageSpec[] out = new BookPageSpec[50];
		int i = 0;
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
			// The bend is negative about 30% of the time.
			p.bend = randRange(rng, 2.2f, 3.6f) * (rng.nextFloat() > 0.3f ? 1f : -1f);
			p.rx0 = randRange(rng, -1.2f, 1.2f); p.ry0 = randRange(rng, -1.5f, 1.5f);
			p.rz0 = p.ang + randRange(rng, -0.4f, 0.4f);
			p.wrx = randRange(rng, 5.2f, 9.2f) * randSign(rng); p.wry = randRange(rng, 6.0f, 11.0f) * randSign(rng);
			p.wrz = randRange(rng, 2.4f, 5.5f) * randSign(rng); p.swirl = randRange(rng, -14f, 14f);
			p.fall = randRange(rng, 6f, 14f); p.zOrd = 20f + randRange(rng, 0f, 12f);
			out[i++] = p;
		}
		for (int j = 0; j < 24; j++) {
			BookPageSpec p = new BookPageSpec();
			p.tier = 1;
			float u = j / 23f;
			p.ang = lerp(-1.12f, 1.06f, u) + randRange(rng, -0.07f, 0.07f);
			float rBlend = randRange(rng, 68f, 148f);
			// The distance shrinks toward the fan's edges. At |ang| 1.0 the factor is 0.82, at 0
			// it is 1.12.
			p.dist = rBlend * (1.12f - Math.abs(p.ang) * 0.30f);
			p.delay = randRange(rng, 0f, 0.14f);
			p.life = randRange(rng, 0.88f, 1.28f);
			p.hw = randRange(rng, 3.6f, 5.2f); p.hh = randRange(rng, 3.0f, 4.3f);
			p.bend = randRange(rng, 1.4f, 2.8f) * randSign(rng);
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
		// After this sort, array order is no longer creation order or tier order.
		Arrays.sort(out, ClockTowerBossRaster::compareBookPageSpecs);
		return out;
	}

	/**
	 * Each layout line needs at least 23 chars, and there can be at most 34 rows for
	 * statueTileMask. Statues are marked on every row, but bridge masks only cover rows 6..27, the
	 * rows inside the pixel layers.
	 */
	private void buildGeometryMasks() {
		String[] layout = ClockTowerBossLevel.layout();
		int tr = layout.length;
		for (int row = 0; row < tr; row++) {
			String line = layout[row];
			for (int col = 0; col < 23; col++) {
				char c = line.charAt(col);
				if (c == 'S') statueTileMask[row * 23 + col] = true;
				if (row < 6 || row >= 28) continue;
				boolean solidC = c == '.' || c == ',' || c == 'P' || c == 'S' || c == 'G' || c == '=';
				boolean grateC = c == '=';
				int py0 = (row - 6) * 16, px0 = col * 16;
				for (int dy = 0; dy < 16; dy++) {
					int wy = py0 + dy;
					for (int dx = 0; dx < 16; dx++) {
						int idx = wy * 368 + px0 + dx;
						if (solidC) solidBridgeMask[idx] = true;
						if (!grateC || dy < 1 || dy > 14) continue;
						// Four 2 px slots per grate tile, leaving a 1 px frame at top and bottom.
						boolean inSlot = (dx >= 2 && dx <= 3) || (dx >= 6 && dx <= 7) || (dx >= 10 && dx <= 11) || (dx >= 13 && dx <= 14);
						if (inSlot) grateSlotMask[idx] = true;
					}
				}
				// Masks are only ever set, never cleared, so tile order does not matter.
				if (!solidC) continue;
				// widen solid tiles by two pixels next to open gaps
				if (col > 0 && line.charAt(col - 1) == ' ')
					for (int dy = 0; dy < 16; dy++) {
						int wy = py0 + dy;
						if (px0 - 1 >= 0) solidBridgeMask[wy * 368 + px0 - 1] = true;
						if (px0 - 2 >= 0) solidBridgeMask[wy * 368 + px0 - 2] = true;
					}
				if (col + 1 < 23 && line.charAt(col + 1) == ' ')
					for (int dy = 0; dy < 16; dy++) {
						int wy = py0 + dy;
						if (px0 + 16 < 368) solidBridgeMask[wy * 368 + px0 + 16] = true;
						if (px0 + 17 < 368) solidBridgeMask[wy * 368 + px0 + 17] = true;
					}
			}
		}
	}

	public static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	private void computeNormal(int i0, int i1, int i2) {
		float ax = tmpX3[i1] - tmpX3[i0], ay = tmpY3[i1] - tmpY3[i0], az = tmpZ3[i1] - tmpZ3[i0];
		float bx = tmpX3[i2] - tmpX3[i0], by = tmpY3[i2] - tmpY3[i0], bz = tmpZ3[i2] - tmpZ3[i0];
		float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		// The floor keeps a degenerate triangle from dividing by zero. The result overwrites
		// normTmp on each call.
		float len = Math.max(1e-5f, (float) Math.sqrt(nx * nx + ny * ny + nz * nz));
		nx /= len;
		ny /= len;
		nz /= len;
		normTmp[0] = nx;
		normTmp[1] = ny;
		normTmp[2] = nz;
	}

	/**
	 * A page folded along a spine: vertices 0..2 form the top row and 3..5 the bottom. Indices 1
	 * and 4 are the spine, pushed back to zMid.
	 */
	private void draw3dWhiteBookPageTo(int[] buf, float cx, float cy, float hw, float hh, float hz, float rx, float ry, float rz, float intensity, boolean useHi, boolean empire) {
		if (intensity <= 0.04f) return;
		float it = clamp(intensity, 0f, 1f);
		int a255 = Math.round(255 * it);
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
			// Perspective with the eye at z 68: z 0 gives scale 1, z 34 gives 2. The 24 floor caps
			// the scale near 2.83 for points past z 44.
			float s = zEye / Math.max(24f, zEye - tmpZ3[v]);
			tmpX2[v] = cx + tmpX3[v] * s;
			tmpY2[v] = cy + tmpY3[v] * s;
		}
		int shadeL = shadePageFacet(0, 1, 4, a255, faceVisL);
		int shadeR = shadePageFacet(1, 2, 5, a255, faceVisR);
		// both halves nearly edge-on: draw the page as a line
		if (Math.max(faceVisL[0], faceVisR[0]) < 0.16f) {
			drawThickLine(buf, tmpX2[0], tmpY2[0], tmpX2[2], tmpY2[2], rgba(28, 32, 46, a255), 3);
			drawThickLine(buf, tmpX2[0], tmpY2[0], tmpX2[2], tmpY2[2], rgba(255, 255, 255, a255), 1);
			return;
		}
		float dA = (tmpZ3[0] + tmpZ3[1] + tmpZ3[4] + tmpZ3[3]) * 0.25f;
		float dB = (tmpZ3[1] + tmpZ3[2] + tmpZ3[5] + tmpZ3[4]) * 0.25f;
		int outlineColor = BufferUtils2.alphaScaledRgba(a255, 0.88f, 26, 30, 42);
		// Larger z is nearer the eye. When showA is true, the right half (1,2,5,4) is drawn first.
		boolean showA = dA > dB;
		// paint the farther half first
		for (int faceOrder = 0; faceOrder < 2; faceOrder++) {
			boolean isBack = (faceOrder == 0) ? showA : !showA;
			if (!isBack) {
				polyX[0] = tmpX2[0]; polyX[1] = tmpX2[1]; polyX[2] = tmpX2[4]; polyX[3] = tmpX2[3];
				polyY[0] = tmpY2[0]; polyY[1] = tmpY2[1]; polyY[2] = tmpY2[4]; polyY[3] = tmpY2[3];
				fillQuad(buf, polyX, polyY, shadeL, outlineColor);
				// Pages with hw under 3.6, which includes every tier 0 page, never get text.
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
		int edgeColor = useHi ? BufferUtils2.alphaScaledRgba(a255, 0.78f, 132, 140, 162) : BufferUtils2.alphaScaledRgba(a255, 0.50f, 168, 176, 194);
		// The spine is drawn last so it lies over both halves.
		drawThickLine(buf, tmpX2[1], tmpY2[1], tmpX2[4], tmpY2[4], edgeColor, 1);
	}

}
