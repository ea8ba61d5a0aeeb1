package com.obletra.shatteredpixeldungeon.tiles;

import java.util.Arrays;

/**
 * Fog overlay kept at three resolutions: tiles, half-res with 2 samples per tile side, and pixels
 * with 4 per tile side.
 */
public final class SoftFogField {

	// Opacity multipliers per brightness level.
	// Level 0 (Dark): previously-seen areas darkest; Level 2 (Bright): lightest.
	private static final float[] VISITED_ALPHA = {0.80f, 0.60f, 0.33333334f};

	// Mapped-tile tint color per brightness level.
	private static final int[] MAPPED_RGB = {0x112244, 0x193366, 0x224488};

	/**
	 * A 32-wide map gives hW 64 and pW 128.
	 */
	public final int mapW, mapH, mapLen;
	public final int hW, hH;
	public final int pW, pH;

	// Primary current-frame scratch buffers. Tier data is already binary, so these store target visibility only.
	private final float[] halfVis;
	/**
	 * Shared scratch for the halfVis and explored-tier blurs, which run one after another.
	 */
	private final float[] tmpHalfA;
	// Smoothing buffer used by the halfVis blur (half-res).
	private final float[] smoothHalfVis;

	// Half-res tier buffers used only by the pixel pass to carry
	// explored/mapped memory across wall boundaries.
	private final float[] halfExtExp;
	private final float[] halfExtMap;
	// Scratch + smoothing buffers for blurring the tier buffers.
	private final float[] tmpHalfB;
	private final float[] smoothHalfExp;
	private final float[] smoothHalfMap;

	private boolean initialized = false;
	/**
	 * -1 matches no clamped brightness, so the next update rebuilds everything.
	 */
	private int lastBrightness = -1;

	// Tracks which map cells should be treated as fully fogged shield tiles.
	private final boolean[] shieldedUnseen;

	// Cells whose known tier state has already been written into the tier buffers.
	private final boolean[] syncedKnownCells;

	// Per-pixel maximum explored/mapped reveal accumulated so far.
	private final float[] sweptExplored, sweptMapped;

	// Animation targets/current state. Unseen stays opaque so reveal can animate.
	private final float[] targetA, targetMap;
	private final float[] curA, curMap;
	private final int[] packedRgba;
	private int animMinX = 0, animMaxX = -1, animMinY = 0, animMaxY = -1;
	private int uploadMinX = 0, uploadMaxX = -1, uploadMinY = 0, uploadMaxY = -1;

	public SoftFogField(int mapW, int mapH) {
		// At least one tile, so every buffer is non-empty.
		this.mapW = Math.max(1, mapW);
		this.mapH = Math.max(1, mapH);
		this.mapLen = this.mapW * this.mapH;
		this.hW = this.mapW * 2;
		this.hH = this.mapH * 2;
		this.pW = this.mapW * 4;
		this.pH = this.mapH * 4;

		int halfLen = hW * hH;
		int pixLen = pW * pH;

		halfVis = new float[halfLen];
		tmpHalfA = new float[halfLen];
		smoothHalfVis = new float[halfLen];

		halfExtExp = new float[halfLen];
		halfExtMap = new float[halfLen];
		tmpHalfB = new float[halfLen];
		smoothHalfExp = new float[halfLen];
		smoothHalfMap = new float[halfLen];

		shieldedUnseen = new boolean[mapLen];
		syncedKnownCells = new boolean[mapLen];

		sweptExplored = new float[pixLen];
		sweptMapped = new float[pixLen];
		targetA = new float[pixLen];
		targetMap = new float[pixLen];
		curA = new float[pixLen];
		curMap = new float[pixLen];
		packedRgba = new int[pixLen];

		Arrays.fill(targetA, 1f);
		Arrays.fill(curA, 1f);
		// 255 is alpha only: fully opaque with no tint.
		Arrays.fill(packedRgba, 255);
	}

	/**
	 * Separable [1,2,1]/4 blur, first in x, then in y. Edges clamp to the rectangle, not the map.
	 * Uses the hW stride, so only half-res buffers fit. A single 1 between zeros becomes 0.25,
	 * 0.5, 0.25.
	 */
	private void blurSingleChannel(float[] src, float[] tmp, float[] dst,
								   int minX, int minY, int maxX, int maxY) {
		for (int y = minY; y <= maxY; y++) {
			int rowBase = y * hW;
			for (int x = minX; x <= maxX; x++) {
				int xl = x > minX ? x - 1 : minX;
				int xr = x < maxX ? x + 1 : maxX;
				int idx = rowBase + x;
				float left = src[rowBase + xl];
				float right = src[rowBase + xr];
				tmp[idx] = (left + src[idx] * 2f + right) * 0.25f;
			}
		}
		for (int y = minY; y <= maxY; y++) {
			int rowBase = y * hW;
			int yu = y > minY ? y - 1 : minY;
			int yd = y < maxY ? y + 1 : maxY;
			int rowUp = yu * hW;
			int rowDown = yd * hW;
			for (int x = minX; x <= maxX; x++) {
				int idx = rowBase + x;
				dst[idx] = (tmp[rowUp + x] + tmp[idx] * 2f + tmp[rowDown + x]) * 0.25f;
			}
		}
	}

	/**
	 * Quadratic B-spline weights, which sum to 1 for any offset. At offset 0 they are 0.125, 0.75
	 * and 0.125.
	 */
	private static float bspline3x3(float[] data, int rowUp, int rowMid, int rowDown,
									int left, int center, int right,
									float wx0, float wx1, float wx2,
									float wy0, float wy1, float wy2) {
		return wy0 * (wx0 * data[rowUp + left] + wx1 * data[rowUp + center] + wx2 * data[rowUp + right])
			+ wy1 * (wx0 * data[rowMid + left] + wx1 * data[rowMid + center] + wx2 * data[rowMid + right])
			+ wy2 * (wx0 * data[rowDown + left] + wx1 * data[rowDown + center] + wx2 * data[rowDown + right]);
	}

	/**
	 * Tier 0 explored, 1 mapped, 2 remembered, 3 unknown. Taking the max gives the least known
	 * tier.
	 */
	private static int cellFog(int cell, boolean[] exp, boolean[] map, boolean[] remActive, boolean[] seen) {
		if (seen != null && !seen[cell]) return 3;
		if (exp[cell]) return 0;
		if (map[cell]) return 1;
		if (remActive[cell]) return 2;
		return 3;
	}

	/**
	 * Only call this when the tile below exists (cell + mapW < mapLen). The x bounds check then
	 * keeps both the side cell and the diagonal cell below it inside the map. The result is the
	 * least known tier among the tiles involved, and 3 when side and diagonal are both solid.
	 */
	private int evalInternalWallSide(int cell, int x, int dir,
									 boolean[] exp, boolean[] map, boolean[] remActive,
									 boolean[] seen, boolean[] solid) {
		int sideX = x + dir;
		if (sideX < 0 || sideX >= mapW) return 3;
		int sideCell = cell + dir;
		int doorCell = cell + mapW + dir;
		if (!solid[sideCell]) {
			return Math.max(cellFog(cell, exp, map, remActive, seen),
				cellFog(sideCell, exp, map, remActive, seen));
		}
		if (solid[doorCell]) return 3;
		return Math.max(cellFog(cell, exp, map, remActive, seen),
			Math.max(cellFog(doorCell, exp, map, remActive, seen),
				cellFog(sideCell, exp, map, remActive, seen)));
	}

	// True if any of the 8 neighbours is seen, not flagged and known in some tier.
	private boolean hasAdjacentOpenKnownTile(int x, int y, boolean[] exp, boolean[] map, boolean[] remActive,
											 boolean[] seen, boolean[] flammable) {
		int minY = Math.max(0, y - 1);
		int maxY = Math.min(mapH - 1, y + 1);
		int minX = Math.max(0, x - 1);
		int maxX = Math.min(mapW - 1, x + 1);
		for (int ny = minY; ny <= maxY; ny++) {
			int rowBase = ny * mapW;
			for (int nx = minX; nx <= maxX; nx++) {
				if (nx == x && ny == y) continue;
				int cell = rowBase + nx;
				if ((seen == null || seen[cell]) && (flammable == null || !flammable[cell])
					&& (exp[cell] || map[cell] || remActive[cell])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Empty bounds use min above max. With initialized false, the next update snaps, rebuilds the
	 * whole map and uploads everything.
	 */
	public void reset() {
		initialized = false;
		lastBrightness = -1;
		Arrays.fill(sweptExplored, 0f);
		Arrays.fill(sweptMapped, 0f);
		Arrays.fill(syncedKnownCells, false);
		Arrays.fill(targetA, 1f);
		Arrays.fill(curA, 1f);
		Arrays.fill(targetMap, 0f);
		Arrays.fill(curMap, 0f);
		Arrays.fill(packedRgba, 255);
		animMinX = pW;
		animMaxX = -1;
		animMinY = pH;
		animMaxY = -1;
		clearUploadRange();
	}

	private float isTileVisibleSafe(int x, int y, boolean[] exp, boolean[] seen) {
		if (x < 0 || x >= mapW || y < 0 || y >= mapH) return 0f;
		int cell = y * mapW + x;
		if (seen != null && !seen[cell]) return 0f;
		return exp[cell] ? 1f : 0f;
	}

	/**
	 * Cubic 3t² - 2t³ on the clamped input: 0 gives 0, 0.5 gives 0.5, 1 gives 1.
	 */
	private static float smootherstep(float x) {
		float t = clamp01(x);
		return t * t * (3f - 2f * t);
	}

	// ======================================================================
	// ANIMATION
	// ======================================================================

	private void markAnimPixel(int x, int y) {
		// Bounds use the empty sentinel (max below min), so the first mark starts a new box at
		// this pixel.
		if (animMaxY < animMinY) {
			animMinX = animMaxX = x;
			animMinY = animMaxY = y;
			return;
		}
		if (x < animMinX) animMinX = x;
		if (x > animMaxX) animMaxX = x;
		if (y < animMinY) animMinY = y;
		if (y > animMaxY) animMaxY = y;
	}

	public boolean hasPendingUpload() {
		return uploadMaxY >= uploadMinY && uploadMaxX >= uploadMinX;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns the live array, so later updates change what the caller holds.
	 */
	public int[] getPackedRgba() {
		return packedRgba;
	}

	public int getUploadMinX() {
		return uploadMinX;
	}

	public int getUploadMinY() {
		return uploadMinY;
	}

	public int getUploadMaxX() {
		return uploadMaxX;
	}

	public int getUploadMaxY() {
		return uploadMaxY;
	}

	/**
	 * Sets the empty sentinel; call after the pending range has been uploaded.
	 */
	public void clearUploadRange() {
		uploadMinX = pW;
		uploadMaxX = -1;
		uploadMinY = pH;
		uploadMaxY = -1;
	}

	private void markUploadPixel(int x, int y) {
		if (uploadMaxY < uploadMinY) {
			uploadMinX = uploadMaxX = x;
			uploadMinY = uploadMaxY = y;
			return;
		}
		if (x < uploadMinX) uploadMinX = x;
		if (x > uploadMaxX) uploadMaxX = x;
		if (y < uploadMinY) uploadMinY = y;
		if (y > uploadMaxY) uploadMaxY = y;
	}

	private static int clampByte(int value) {
		if (value < 0) return 0;
		if (value > 255) return 255;
		return value;
	}

	private static float clamp01(float value) {
		if (value < 0f) return 0f;
		if (value > 1f) return 1f;
		return value;
	}

	private static int clampInt(int value, int min, int max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

	// Samples tile visibility just beyond the torch rim (bilinear over tiles) so the reveal
	// edge can dissolve smoothly instead of ending on a stairstep tile boundary.
	private float sampleExternalVisibleBeyondRim(float srcX, float srcY, float dirX, float dirY,
												 float revealRadius, boolean[] exp, boolean[] seen) {
		// Samples 1.65 tiles past the radius. The -0.5 moves to tile-centre coordinates, so
		// integer parts index tiles for the bilinear blend.
		float sampleDist = revealRadius + 1.65f;
		float ux = srcX + dirX * sampleDist - 0.5f;
		float uy = srcY + dirY * sampleDist - 0.5f;

		// Offsetting before the int cast makes it floor negative coordinates too.
		int x0 = (int) (ux + 16384f) - 16384;
		int y0 = (int) (uy + 16384f) - 16384;
		float tx = ux - x0;

		float v00 = isTileVisibleSafe(x0, y0, exp, seen);
		float v10 = isTileVisibleSafe(x0 + 1, y0, exp, seen);
		float v01 = isTileVisibleSafe(x0, y0 + 1, exp, seen);
		float v11 = isTileVisibleSafe(x0 + 1, y0 + 1, exp, seen);

		float top = (v10 - v00) * tx + v00;
		float bottom = (v11 - v01) * tx + v01;
		return (bottom - top) * (uy - y0) + top;
	}

	/**
	 * Bytes are R, G, B from high to low, with alpha lowest. Alpha 1, strength 1 and 0x224488 give
	 * 0x224488FF. Zero alpha always packs to 0 whatever the tint.
	 */
	private static int packRgba(float alphaFactor, float mapStrength, int rgbR, int rgbG, int rgbB) {
		int a = clampByte(Math.round(alphaFactor * 255f));
		if (a == 0) return 0;

		// Without a noticeable map tint only the alpha is carried.
		if (mapStrength <= 0.004f) return a;

		int red = clampByte(Math.round(rgbR * mapStrength));
		int green = clampByte(Math.round(rgbG * mapStrength));
		int blue = clampByte(Math.round(rgbB * mapStrength));

		return a | (blue << 8) | (green << 16) | (red << 24);
	}

	/**
	 * Advances the current animation state toward the target fog data.
	 *
	 * @return true if an upload range is pending (texture needs re-upload)
	 */
	public boolean stepAnimation(float dt, int brightness) {
		if (animMaxY < animMinY || animMaxX < animMinX) return hasPendingUpload();

		brightness = clampInt(brightness, 0, 2);
		int mappedRgb = MAPPED_RGB[brightness];
		int mappedR = (mappedRgb >> 16) & 0xFF;
		int mappedG = (mappedRgb >> 8) & 0xFF;
		int mappedB = mappedRgb & 0xFF;

		// The clamp keeps a stall from jumping the animation and keeps a zero dt from stalling it.
		dt = Math.max(0.0001f, Math.min(dt, 0.08f));

		// Exponential approach independent of frame rate. At dt = 1/60 each frame closes about 20%
		// (kHeal), 13% (kRise) and 17% (kMap) of the remaining gap. Falling alpha, which means fog
		// clearing, moves fastest.
		float kHeal = 1f - (float) Math.exp(-13.5f * dt);
		float kRise = 1f - (float) Math.exp(-8.5f * dt);
		float kMap = 1f - (float) Math.exp(-11f * dt);

		int minX = Math.max(0, animMinX);
		int maxX = Math.min(pW - 1, animMaxX);
		int minY = Math.max(0, animMinY);
		int maxY = Math.min(pH - 1, animMaxY);

		// Accumulate new dirty bounds in locals so that pixels whose curA
		// reaches targetA this frame are excluded from next frame's scan.
		// This prevents the scanned region from only ever growing.
		int nMinX = pW, nMaxX = -1, nMinY = pH, nMaxY = -1;

		for (int y = minY; y <= maxY; y++) {
			int rowBase = y * pW;
			boolean rowChanged = false;
			for (int x = minX; x <= maxX; x++) {
				int idx = rowBase + x;
				float a = curA[idx];
				float t = targetA[idx];
				float map = curMap[idx];
				float mapT = targetMap[idx];
				boolean pixelChanged = false;
				float diff = t - a;
				float diffMap = mapT - map;
				// Values within 0.002 snap to the target so the exponential approach ends. Such
				// pixels are left out of next frame's bounds.
				if (Math.abs(diff) <= 0.002f && Math.abs(diffMap) <= 0.002f) {
					if (a != t || map != mapT) {
						a = t;
						map = mapT;
						curA[idx] = a;
						curMap[idx] = map;
						pixelChanged = true;
					}
				} else {
					if (diff < 0f) {
						a += diff * kHeal;
					} else {
						a += diff * kRise;
					}
					map += diffMap * kMap;
					curA[idx] = a;
					curMap[idx] = map;
					if (x < nMinX) nMinX = x;
					if (x > nMaxX) nMaxX = x;
					rowChanged = true;
					pixelChanged = true;
				}
				if (pixelChanged) {
					int next = packRgba(a, map, mappedR, mappedG, mappedB);
					// Small float steps can round to the same bytes; only a changed packed value
					// needs an upload.
					if (next != packedRgba[idx]) {
						packedRgba[idx] = next;
						markUploadPixel(x, y);
					}
				}
			}
			if (rowChanged) {
				if (y < nMinY) nMinY = y;
				if (y > nMaxY) nMaxY = y;
			}
		}

		// Replaces the old bounds. If nothing is still moving they become empty and the next call
		// returns early.
		animMinX = nMinX;
		animMaxX = nMaxX;
		animMinY = nMinY;
		animMaxY = nMaxY;
		return hasPendingUpload();
	}

	// ======================================================================
	// TARGET UPDATE
	// ======================================================================

	/**
	 * @param minX      Minimum map X of the update rectangle.
	 * @param minY      Minimum map Y of the update rectangle.
	 * @param maxX      Maximum map X of the update rectangle.
	 * @param maxY      Maximum map Y of the update rectangle.
	 * @param snap      If true, the current state snaps to the new targets immediately.
	 *                  If false, it animates toward the new targets.
	 */
	public void updateTargets(int minX, int minY, int maxX, int maxY,
							  boolean[] tierExplored, boolean[] tierMapped, boolean[] tierRememberedActive,
							  boolean[] seen, boolean[] solid, boolean[] flammable, int brightness,
							  boolean adaptiveTorch, float mouseX, float mouseY, float torchRadius,
							  boolean snap) {

		// The three tier arrays must be non-null and mapLen long. A null seen counts every tile as
		// seen; a null solid or flammable flags none. Torch coordinates are in tiles.
		brightness = clampInt(brightness, 0, 2);
		boolean hadState = initialized;
		boolean needBlur = !hadState;
		boolean brightnessChanged = !hadState || brightness != lastBrightness;
		// The very first update always snaps.
		if (!hadState) snap = true;
		// The first update and brightness changes rebuild the whole map.
		if (brightnessChanged) {
			minX = 0;
			minY = 0;
			// One past the last tile; the clamps below absorb it.
			maxX = mapW;
			maxY = mapH;
		}
		lastBrightness = brightness;

		float mappedA = VISITED_ALPHA[brightness];
		int mappedRgb = MAPPED_RGB[brightness];
		int mappedR = (mappedRgb >> 16) & 0xFF;
		int mappedG = (mappedRgb >> 8) & 0xFF;
		int mappedB = mappedRgb & 0xFF;

		// --- Tile pass: binary per-tier coverage ---
		// Covers the update rectangle widened by 5 tiles at the low edges and 4 at the high edges.
		int cellMinX = clampInt(minX - 5, 0, mapW - 1);
		int cellMinY = clampInt(minY - 5, 0, mapH - 1);
		int cellMaxX = clampInt(maxX + 4, 0, mapW - 1);
		int cellMaxY = clampInt(maxY + 4, 0, mapH - 1);

		// --- Circular torch geometry ---
		float torchR = Math.max(0.45f, torchRadius - 1.35f);
		float torchR2 = torchR * torchR;
		float torchInvRange = 1f / Math.max(0.30f, (torchRadius + 0.38f) - torchR);
		float torchOuter = torchRadius + 1.75f;
		float torchOuter2 = torchOuter * torchOuter;
		float wallFadeR = Math.max(0.80f, torchRadius - 0.35f);
		float wallFadeR2 = wallFadeR * wallFadeR;

		for (int cy = cellMinY; cy <= cellMaxY; cy++) {
			int rowBase = cy * mapW;
			int h0 = cy * 2;
			int h1 = h0 + 1;
			for (int cx = cellMinX; cx <= cellMaxX; cx++) {
				int cell = rowBase + cx;

				boolean seenCell = seen == null || seen[cell];
				boolean solidCell = solid != null && solid[cell];
				boolean expCell = seenCell && tierExplored[cell];
				boolean mapCell = seenCell && tierMapped[cell];
				boolean remCell = seenCell && tierRememberedActive[cell];

				// Unknown open tiles without an open known neighbour stay fully fogged.
				if (!seenCell) {
					shieldedUnseen[cell] = true;
				} else if (!expCell && !mapCell && !remCell && !solidCell) {
					shieldedUnseen[cell] = !hasAdjacentOpenKnownTile(cx, cy, tierExplored, tierMapped,
						tierRememberedActive, seen, flammable);
				} else {
					shieldedUnseen[cell] = false;
				}

				// --- Wall boundary edge evaluation ---
				int topLeft = 3, topRight = 3;

				if (seenCell && (expCell || mapCell || remCell)) {
					if (solidCell) {
						int southCell = cell + mapW;
						// A wall on the bottom row has no tile below and stays at tier 3.
						if (southCell < mapLen) {
							if (solid[southCell]) {
								topLeft = evalInternalWallSide(cell, cx, -1, tierExplored, tierMapped, tierRememberedActive, seen, solid);
								topRight = evalInternalWallSide(cell, cx, 1, tierExplored, tierMapped, tierRememberedActive, seen, solid);
							} else {
								topLeft = Math.max(cellFog(cell, tierExplored, tierMapped, tierRememberedActive, seen),
									cellFog(southCell, tierExplored, tierMapped, tierRememberedActive, seen));
								topRight = topLeft;
							}
						}
					} else {
						topLeft = cellFog(cell, tierExplored, tierMapped, tierRememberedActive, seen);
						topRight = topLeft;
					}
				}

				// Only explored edges are visible here; mapped and remembered ones come from the
				// tier buffers.
				float aTopLeft = topLeft == 0 ? 1f : 0f;
				float aTopRight = topRight == 0 ? 1f : 0f;

				if (adaptiveTorch && torchRadius >= 1f && (aTopLeft > 0 || aTopRight > 0)) {
					for (int qx = 0; qx < 2; qx++) {
						float qA = (qx == 0) ? aTopLeft : aTopRight;
						int hx = cx * 2 + qx;
						// Half-res sample centre in tiles; hx = 3 gives 1.75.
						float srcX = (hx + 0.5f) * 0.5f;
						for (int dy = 0; dy < 2; dy++) {
							int hy = h0 + dy;
							float srcY = (hy + 0.5f) * 0.5f;
							float a = qA;
							if (qA > 0f) {
								float dx = srcX - mouseX;
								float dyq = srcY - mouseY;
								float dist2 = dx * dx + dyq * dyq;
								// Inside the core or outside the outer radius the source alpha is kept;
								// only the rim between samples nearby visible tiles.
								if (dist2 > torchR2 && dist2 < torchOuter2) {
									float dist = (float) Math.sqrt(dist2);
									float invDist = 1f / dist;
									float torchVis = sampleExternalVisibleBeyondRim(mouseX, mouseY, dx * invDist,
										dyq * invDist, torchRadius, tierExplored, seen);
									float fade = 1f - smootherstep((dist - torchR) * torchInvRange);
									// fade is 1 at torchR, so nothing is attenuated there. It
									// reaches 0 once dist exceeds torchR by 1 / torchInvRange,
									// where the sampled visibility applies fully.
									torchVis = torchVis * (1f - fade) + fade;
									a *= torchVis;
								}
							}
							halfVis[hy * hW + hx] = a;
						}
					}
				} else {
					halfVis[h0 * hW + cx * 2] = aTopLeft;
					halfVis[h1 * hW + cx * 2] = aTopLeft;
					halfVis[h0 * hW + cx * 2 + 1] = aTopRight;
					halfVis[h1 * hW + cx * 2 + 1] = aTopRight;
				}

				// Only incremental updates need this; the first update already rebuilds the tier
				// buffers.
				if (hadState) {
					if (expCell) {
						syncedKnownCells[cell] = true;
					} else if (adaptiveTorch &&
						Math.abs((cx + 0.5f) - mouseX) <= 1.6f &&
						Math.abs((cy + 0.5f) - mouseY) <= 1.6f) {
						// Tiles right around the torch count as synced without a rebuild.
						syncedKnownCells[cell] = true;
					} else if ((mapCell || remCell) && !syncedKnownCells[cell]) {
						// A newly known tile needs the tier buffers rebuilt.
						needBlur = true;
					}
				}
			}
		}

		// Half-res blur rectangle.
		int blurMinX = clampInt((minX - 4) * 2, 0, hW - 1);
		int blurMinY = clampInt((minY - 4) * 2, 0, hH - 1);
		int blurMaxX = clampInt((maxX + 4) * 2 - 1, 0, hW - 1);
		int blurMaxY = clampInt((maxY + 4) * 2 - 1, 0, hH - 1);

		// --- Tier pass for pixel-layer edge extension ---
		// Builds hard binary data for the tier buffers, then blurs them 3 times.
		if (needBlur) {
			for (int cy = cellMinY; cy <= cellMaxY; cy++) {
				int rowBase = cy * mapW;
				int h0 = cy * 2;
				int h1 = h0 + 1;
				for (int cx = cellMinX; cx <= cellMaxX; cx++) {
					int cell = rowBase + cx;
					boolean seenCell = seen == null || seen[cell];
					boolean solidCell = solid != null && solid[cell];
					boolean expCell = seenCell && tierExplored[cell];
					boolean mapCell = seenCell && tierMapped[cell];
					boolean remCell = seenCell && tierRememberedActive[cell];

					float dx = (cx + 0.5f) - mouseX;
					float dy = (cy + 0.5f) - mouseY;
					// Explored tiles beyond the torch's wall-fade radius contribute nothing here.
					boolean beyondWallFade = expCell && adaptiveTorch && dx * dx + dy * dy > wallFadeR2;

					float expLeft = 0f, mapLeft = 0f;
					float expRight = 0f, mapRight = 0f;

					if (seenCell && !beyondWallFade && (mapCell || remCell)) {
						if (!solidCell) {
							if (flammable == null || !flammable[cell]) {
								// Weaker value for tiles with few known orthogonal neighbours.
								int contrib = 0;
								if (cx > 0 && (tierMapped[cell - 1] || tierRememberedActive[cell - 1])) contrib++;
								if (cx + 1 < mapW && (tierMapped[cell + 1] || tierRememberedActive[cell + 1])) contrib++;
								if (cy > 0 && (tierMapped[cell - mapW] || tierRememberedActive[cell - mapW])) contrib++;
								if (cy + 1 < mapH && (tierMapped[cell + mapW] || tierRememberedActive[cell + mapW])) contrib++;
								// One or no known orthogonal neighbour gives 0.25, two give 0.65,
								// three or four give 1.
								mapLeft = contrib <= 1 ? 0.25f : contrib == 2 ? 0.65f : 1f;
							} else {
								mapLeft = 1f;
							}
							// An open mapped tile writes its value to the explored channel. A
							// remembered-only tile writes it to the mapped channel. An
							// explored-only tile writes to neither.
							expLeft = mapCell ? mapLeft : 0f;
							if (mapCell || !remCell) mapLeft = 0f;
							expRight = expLeft;
							mapRight = mapLeft;
						} else if (cell + mapW < mapLen) {
							if (solid[cell + mapW]) {
								int edgeLeft = evalInternalWallSide(cell, cx, -1, tierExplored, tierMapped, tierRememberedActive, seen, solid);
								int edgeRight = evalInternalWallSide(cell, cx, 1, tierExplored, tierMapped, tierRememberedActive, seen, solid);
								// On walls, tiers 0 and 1 feed the explored channel, tier 2 feeds
								// the mapped channel, and tier 3 feeds neither.
								expLeft = (edgeLeft == 0 || edgeLeft == 1) ? 1f : 0f;
								expRight = (edgeRight == 0 || edgeRight == 1) ? 1f : 0f;
								mapLeft = edgeLeft == 2 ? 1f : 0f;
								mapRight = edgeRight == 2 ? 1f : 0f;
							} else {
								int fog = Math.max(cellFog(cell, tierExplored, tierMapped, tierRememberedActive, seen),
									cellFog(cell + mapW, tierExplored, tierMapped, tierRememberedActive, seen));
								expLeft = expRight = (fog == 0 || fog == 1) ? 1f : 0f;
								mapLeft = mapRight = fog == 2 ? 1f : 0f;
							}
						}
					}

					int hx0 = cx * 2;
					int hx1 = hx0 + 1;
					halfExtExp[h0 * hW + hx0] = expLeft;
					halfExtExp[h1 * hW + hx0] = expLeft;
					halfExtExp[h0 * hW + hx1] = expRight;
					halfExtExp[h1 * hW + hx1] = expRight;
					halfExtMap[h0 * hW + hx0] = mapLeft;
					halfExtMap[h1 * hW + hx0] = mapLeft;
					halfExtMap[h0 * hW + hx1] = mapRight;
					halfExtMap[h1 * hW + hx1] = mapRight;

					if (expCell || mapCell || remCell) {
						syncedKnownCells[cell] = true;
					}
				}
			}

			// Three passes alternate between the two buffers and leave the result in
			// smoothHalfExp. halfExtExp is overwritten with an intermediate pass, so it no longer
			// holds the binary data. Each pass spreads a hard edge by one half-res sample, about
			// 1.5 tiles in total.
			blurSingleChannel(halfExtExp, tmpHalfA, smoothHalfExp, blurMinX, blurMinY, blurMaxX, blurMaxY);
			blurSingleChannel(smoothHalfExp, tmpHalfA, halfExtExp, blurMinX, blurMinY, blurMaxX, blurMaxY);
			blurSingleChannel(halfExtExp, tmpHalfA, smoothHalfExp, blurMinX, blurMinY, blurMaxX, blurMaxY);

			blurSingleChannel(halfExtMap, tmpHalfB, smoothHalfMap, blurMinX, blurMinY, blurMaxX, blurMaxY);
			blurSingleChannel(smoothHalfMap, tmpHalfB, halfExtMap, blurMinX, blurMinY, blurMaxX, blurMaxY);
			blurSingleChannel(halfExtMap, tmpHalfB, smoothHalfMap, blurMinX, blurMinY, blurMaxX, blurMaxY);
		}

		// Two passes end back in halfVis, so the samples below read blurred visibility from
		// halfVis itself.
		blurSingleChannel(halfVis, tmpHalfA, smoothHalfVis, blurMinX, blurMinY, blurMaxX, blurMaxY);
		blurSingleChannel(smoothHalfVis, tmpHalfA, halfVis, blurMinX, blurMinY, blurMaxX, blurMaxY);

		// --- Full-res pass: sample half buffers and write packed overlay RGBA ---
		// Covers the update rectangle widened by 2 tiles on every side.
		int pMinX = clampInt((minX - 2) * 4, 0, pW - 1);
		int pMinY = clampInt((minY - 2) * 4, 0, pH - 1);
		int pMaxX = clampInt((maxX + 2) * 4 - 1, 0, pW - 1);
		int pMaxY = clampInt((maxY + 2) * 4 - 1, 0, pH - 1);

		for (int py = pMinY; py <= pMaxY; py++) {
			int rowCell = (py >> 2) * mapW;
			int rowPix = py * pW;
			float worldY = py + 0.5f;
			float torchDy = (worldY * 0.25f) - mouseY;
			float torchDy2 = torchDy * torchDy;

			boolean torchRow = adaptiveTorch && torchRadius >= 1f && torchDy2 < torchOuter2;

			// Maps the pixel centre onto half-res sample centres. For py = 5: bilY = 2.25, hy0f =
			// 2, fy = 0.25, and the weights are 0.03125, 0.6875 and 0.28125. fy always lies in
			// [-0.5, 0.5].
			float bilY = worldY * 0.5f - 0.5f;
			int hy0f = Math.round(bilY);
			float fy = bilY - hy0f;
			float wy0 = 0.5f * (0.5f - fy) * (0.5f - fy);
			float wy1 = 0.75f - fy * fy;
			float wy2 = 0.5f * (0.5f + fy) * (0.5f + fy);
			int rowUp = clampInt(hy0f - 1, 0, hH - 1) * hW;
			int rowMid = clampInt(hy0f, 0, hH - 1) * hW;
			int rowDown = clampInt(hy0f + 1, 0, hH - 1) * hW;

			for (int px = pMinX; px <= pMaxX; px++) {
				int cell = (px >> 2) + rowCell;
				int idx = rowPix + px;

				float localAlpha = 1f;
				float mapStrength;

				// Shielded pixels stay fully opaque and lose their swept memory, so their reveal
				// must be accumulated again.
				if (shieldedUnseen[cell]) {
					sweptExplored[idx] = 0f;
					sweptMapped[idx] = 0f;
					mapStrength = 0f;
				} else {
					float worldX = px + 0.5f;
					float bilX = worldX * 0.5f - 0.5f;
					int hx0f = Math.round(bilX);
					float fx = bilX - hx0f;
					float wx0 = 0.5f * (0.5f - fx) * (0.5f - fx);
					float wx1 = 0.75f - fx * fx;
					float wx2 = 0.5f * (0.5f + fx) * (0.5f + fx);
					int hxFetchL = clampInt(hx0f - 1, 0, hW - 1);
					int hxFetchC = clampInt(hx0f, 0, hW - 1);
					int hxFetchR = clampInt(hx0f + 1, 0, hW - 1);

					float a = bspline3x3(halfVis, rowUp, rowMid, rowDown, hxFetchL, hxFetchC, hxFetchR, wx0, wx1, wx2, wy0, wy1, wy2);

					if (torchRow && a > 0.001f) {
						float dx = worldX * 0.25f - mouseX;
						float dist2 = dx * dx + torchDy2;

						// Rim only: external visibility spill on the sub-tile boundary.
						if (dist2 > torchR2 && dist2 < torchOuter2) {
							float dist = (float) Math.sqrt(dist2);
							float invDist = 1f / dist;
							float torchVis = sampleExternalVisibleBeyondRim(mouseX, mouseY, dx * invDist,
								torchDy * invDist, torchRadius, tierExplored, seen);
							float fade = 1f - smootherstep((dist - torchR) * torchInvRange);
							torchVis = torchVis * (1f - fade) + fade;
							// The rim can only lower visibility, never raise it.
							if (torchVis < a) a = torchVis;
						}
					}

					a = clamp01(a);

					// Pixel reveal accumulation: track the max blurred tier value so far
					// so remembered tiles do not blink back to unseen.
					if (needBlur) {
						float aExp = clamp01(bspline3x3(smoothHalfExp, rowUp, rowMid, rowDown, hxFetchL, hxFetchC, hxFetchR, wx0, wx1, wx2, wy0, wy1, wy2));
						float aMap = clamp01(bspline3x3(smoothHalfMap, rowUp, rowMid, rowDown, hxFetchL, hxFetchC, hxFetchR, wx0, wx1, wx2, wy0, wy1, wy2));
						if (aExp > sweptExplored[idx]) sweptExplored[idx] = aExp;
						if (aMap > sweptMapped[idx]) sweptMapped[idx] = aMap;
					}

					// Unify explored/mapped/unseen into one per-pixel scalar alpha;
					// packedRgba carries the mapped tint separately.
					if (a > sweptExplored[idx]) sweptExplored[idx] = a;
					if (a > 0.01f && sweptMapped[idx] > 0f) {
						sweptMapped[idx] = Math.min(sweptMapped[idx], 1f - a);
					}
					float exploredS = sweptExplored[idx];
					float mappedS = sweptMapped[idx];
					float reveal = Math.max(exploredS, mappedS);
					// For brightness 0 (mappedA 0.8), a fully remembered pixel gives 1 * (1 - 0.2)
					// = 0.8, and 0.4 at a = 0.5. A pixel with nothing revealed stays at 1 - a.
					localAlpha = clamp01((1f - a) * (1f - (1f - mappedA) * reveal));
					if (reveal <= 0.005f) {
						mapStrength = 0f;
					} else if (mappedS > 0.002f && exploredS < mappedS) {
						// The share of the reveal that is mapped only. mappedS 0.8 with exploredS
						// 0.2 gives 0.75.
						mapStrength = clamp01((mappedS - exploredS) / Math.max(0.01f, mappedS));
					} else if (exploredS < 0.05f && mappedS > 0.01f) {
						mapStrength = 1f;
					} else {
						mapStrength = 0f;
					}
				}

				targetA[idx] = localAlpha;
				targetMap[idx] = mapStrength;
				if (snap) {
					curA[idx] = localAlpha;
					curMap[idx] = mapStrength;
					int next = packRgba(localAlpha, mapStrength, mappedR, mappedG, mappedB);
					// On the first initialization frame, always upload so the
					// texture is not left in an undefined state.
					if (!hadState || packedRgba[idx] != next) {
						packedRgba[idx] = next;
						markUploadPixel(px, py);
					}
				} else if (Math.abs(localAlpha - curA[idx]) > 0.002f || Math.abs(mapStrength - curMap[idx]) > 0.002f) {
					markAnimPixel(px, py);
				}
			}
		}

		if (!hadState) {
			initialized = true;
			// Full initialization — upload the entire texture.
			uploadMinX = 0;
			uploadMinY = 0;
			uploadMaxX = pW - 1;
			uploadMaxY = pH - 1;
			// After the snap, current equals target, so nothing needs animating.
			animMinX = pW;
			animMaxX = -1;
			animMinY = pH;
			animMaxY = -1;
		}
	}
}
