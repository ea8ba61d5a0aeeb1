package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

/**
 * Draws effects into two fixed-size pixel layers, groundPx and overPx. polyX, polyY and
 * chainEdgeLR are scratch arrays reused by every call, so concurrent calls on one instance would
 * overwrite each other's points.
 */
public class ClockTowerBossRaster {
	private static final int C_STONE_MID = rgba(134, 131, 138, 255);
	private static final int C_STONE_LT  = rgba(161, 157, 159, 255);
	private static final int C_BRASS_0   = rgba(107, 92, 67, 255);
	private static final int C_BRASS_1   = rgba(138, 120, 86, 255);
	private static final int C_BRASS_HI  = rgba(196, 178, 138, 255);
	private static final int C_BRASS_LIT = rgba(226, 223, 216, 255);

	public final int[] groundPx = new int[129536];
	public final int[] overPx   = new int[129536];
	/**
	 * Capacity is 64 points. drawFeatheredPaperSector uses stepsCount + 2 of them, so stepsCount
	 * must stay at or below 62.
	 */
	private final float[] polyX = new float[64];
	private final float[] polyY = new float[64];
	private final float[] chainEdgeLR = new float[2];

	/**
	 * Order matters here. The hands are drawn first so the hub covers their base, and the aura is
	 * then blended over both.
	 */
	public void drawDynamicClockHands(float hourAngle, float minuteAngle,
									  float bodyBrightness, float auraStrength,
									  boolean redrawOverlay) {
		float CX = 184f, CY = 264f;
		drawOneClockHand(groundPx, CX, CY, hourAngle, 29f, 2.3f, 0.7f, bodyBrightness);
		drawOneClockHand(groundPx, CX, CY, minuteAngle, 40f, 1.8f, 0.6f, bodyBrightness);
		// Pixels are sampled at their centres (+0.5). The hub has bands by distance: nothing from
		// 9.2 out, a brass rim from 7.2 to 9.2, stone from 3.2 to 7.2, brass inside that, and a
		// lit core under 1.8.
		for (int py = (int) (CY - 12); py < CY + 12; py++) {
			for (int px = (int) (CX - 12); px < CX + 12; px++) {
				float dx = px + 0.5f - CX, dy = py + 0.5f - CY;
				float d = (float) Math.hypot(dx, dy);
				if (d >= 9.2f) continue;
				int hub;
				// -dx - dy > 0 selects the up-left half (y grows downward), which gets the
				// highlight tone.
				if (d >= 7.2f) hub = brighten(((-dx - dy) > 0 ? C_BRASS_HI : C_BRASS_0), 0.60f * bodyBrightness);
				else if (d >= 3.2f) hub = ((-dx - dy) > -2f) ? C_STONE_LT : C_STONE_MID;
				else hub = brighten((d < 1.8f ? C_BRASS_LIT : C_BRASS_1), bodyBrightness);
				putPx(groundPx, px, py, hub);
			}
		}
		// Aura covers the 44–53 ring plus a disc of radius 9.5. The seam term peaks on the dx + dy
		// = 0 diagonal and reaches zero at |dx + dy| ≈ 45.5.
		if (auraStrength > 0.02f) {
			float inner = 44f, outer = 53f;
			for (int py = (int) (CY - outer - 3); py < CY + outer + 3; py++) {
				for (int px = (int) (CX - outer - 3); px < CX + outer + 3; px++) {
					float dx = px + 0.5f - CX, dy = py + 0.5f - CY;
					float d = (float) Math.hypot(dx, dy);
					float ring = (d >= inner && d <= outer) || d <= 9.5f ? 1f : 0f;
					float seam = Math.max(0f, 1f - Math.abs((dx + dy) * 0.022f));
					float k = auraStrength * (0.45f + 0.65f * seam);
					if (ring <= 0f) continue;
					// k runs from 0.45 to 1.10 times auraStrength. With strength 1, alpha is 176
					// on the seam and 72 far from it, capped at 220. Alpha of 10 or less is
					// skipped.
					int a = Math.min(220, (int) (k * 160f));
					if (a > 10) blendPx(groundPx, px, py, rgba(255, 242, 206, a));
				}
			}
		}
		// When false, overPx is left as it was, so the previous overlay stays.
		if (!redrawOverlay) return;
		for (int py = (int) (CY - 56); py < CY + 56; py++) {
			for (int px = (int) (CX - 56); px < CX + 56; px++) {
				float dx = px + 0.5f - CX, dy = py + 0.5f - CY;
				float d = (float) Math.hypot(dx, dy);
				// The centre glow is 245 alpha inside 6.8 and 195 out to 8.8.
				if (d <= 8.8f) blendPx(overPx, px, py, rgba(255, 252, 238, d <= 6.8f ? 245 : 195));
				else if (d >= 44.5f && d <= 48.2f) {
					float rot = -dx + dy;
					// The rim glint lights only where -dx + dy > 12 and ramps over 30 units. For
					// example, rot 27 gives 0.5 × 245 ≈ 122.
					if (rot > 12f) {
						float k = clamp((rot - 12f) / 30f, 0f, 1f) * 245f;
						blendPx(overPx, px, py, rgba(255, 250, 224, (int) k));
					}
				}
			}
		}
		// Overlay hands are thinner and use a fixed brightness of 1.2, ignoring bodyBrightness.
		drawOneClockHand(overPx, CX, CY, hourAngle, 29f, 1.9f, 0.6f, 1.2f);
		drawOneClockHand(overPx, CX, CY, minuteAngle, 40f, 1.5f, 0.5f, 1.2f);
	}

	/**
	 * Angles are in degrees with 0 pointing up; the -90 offset handles this. Alpha of 0.02 or less
	 * draws nothing. Flutter stays within 0.68–1.0.
	 */
	public void drawFeatheredPaperSector(float cx, float cy, float startDeg, float endDeg,
										 float radius, float frame, float alpha, boolean highlight) {
		if (alpha <= 0.02f) return;
		float flutter = (float) Math.sin(frame * (highlight ? 16f : 8f)) * 0.16f + 0.84f;
		int paper = Math.min(248, Math.round((highlight ? 230f : 165f) * alpha * flutter));
		int rim   = Math.min(140, Math.round((highlight ? 96f : 62f) * alpha * flutter));
		int stepsCount = 16;
		// This is a fan polygon: the centre point followed by 17 arc points, 18 in total.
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
			// travel lies in [0, 24) for non-negative frames, which shifts the stripe start by up
			// to 9.6° and pulls its end in by up to 7.2°.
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
			// Edge lines start 8 px out from the centre, not at it.
			float sx = cx + (float) Math.cos(rad) * 8f, sy = cy + (float) Math.sin(rad) * 8f;
			float ex = cx + (float) Math.cos(rad) * radius, ey = cy + (float) Math.sin(rad) * radius;
			drawThickLine(groundPx, sx, sy, ex, ey, rgba(248, 252, 255, paper), highlight ? 2 : 1);
		}
	}

	public void drawGrandCalligraphyPenSlash(float cx, float cy, float progress) {
		// Progress outside (0, 1) draws nothing. draw saturates at progress 0.66.
		if (progress <= 0f || progress >= 1f) return;
		int strokeCount = 28;
		float draw = easeOutExpo(clamp(progress / 0.66f, 0f, 1f));
		float fade = 1f - smoothstep((progress - 0.5f) / 0.5f);
		float len = lerp(26f, 62f, draw);
		// There are three passes: a dark outline, an orange body, then a pale core. Each later
		// pass lands on top of the earlier one.
		for (int layer = 0; layer < 3; layer++) {
			float prevX = 0f, prevY = 0f;
			for (int si = 0; si <= strokeCount; si++) {
				float t = si / (float) strokeCount;
				// The angle sweeps 2.3 rad, decreasing as t grows.
				float rad = lerp(4.261593f, 1.9615928f, t);
				float bodyX = cx - 6f + (float) Math.cos(rad) * len * (1.28f - 0.12f * t);
				float bodyY = Interpolation.mulAdd((float) Math.sin(rad), len, 0.98f, cy + 6f);
				if (si > 0) {
					float width = Interpolation.taper(t, 0.48f, 1.22f,
							(float) Math.pow(Math.sin(Math.PI * t), 0.82));
					// prev still advances here so no segment bridges the skipped gap.
					if (width <= 0.04f) { prevX = bodyX; prevY = bodyY; continue; }
					if (layer == 0) {
						// Minimum widths are 2 for the outline and 1 for the body and core. These
						// widths shrink by up to 30%, 35% and 48% as progress grows.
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
		// Each row holds {angle in rad, final length, tail length}. Length grows from 18 as draw
		// rises, and the tail shrinks to half at progress 1.
		float[][] tapered = {{2.2615929f, 60f, 11f}, {2.6815927f, 68f, 14f},
				{3.0815928f, 70f, 15f}, {3.4815927f, 64f, 12f}, {3.9015927f, 54f, 10f}};
		for (float[] st : tapered) {
			float curLen = lerp(18f, st[1], draw);
			float dx = (float) Math.cos(st[0]), dy = (float) Math.sin(st[0]);
			float tx = Interpolation.mulAdd(dx, curLen, 1.22f, cx - 8f), ty = Interpolation.mulAdd(dy, curLen, 0.94f, cy + 6f);
			float ti = st[2], k = 1f - progress * 0.50f;
			float cheng = tx - dx * ti * k, chengY = BufferUtils2.mulSub(dy, ti, k, ty);
			int bandAlpha = Math.round(245f * fade);
			if (bandAlpha > 16) {
				drawThickLine(overPx, cheng, chengY, tx, ty, rgba(20, 14, 18, bandAlpha), 3);
				drawThickLine(overPx, cheng, chengY, tx, ty, rgba(255, 198, 86, bandAlpha), 1);
				fillRect(overPx, tx - 1f, ty - 1f, tx + 1f, ty + 1f, rgba(255, 246, 206, bandAlpha));
			}
		}
	}

	public void drawGrateChainSlamBurst(float progress) {
		if (progress <= 0f || progress >= 1f) return;
		// This gives 184 × 345.6.
		float LOCK_CX = 16f * 11.5f, LOCK_CY = 16f * 21.6f;
		float fade = 1f - smoothstep((progress - 0.15f) / 0.85f);
		float k = easeOutExpo(progress);
		// The tail terms lag the head by 0.22 in k and 0.08 in progress, so each streak trails
		// behind its link.
		float kTail = Math.max(0f, k - 0.22f);
		float pTail = Math.max(0f, progress - 0.08f);
		// Columns are dx, dy, alpha percent, then r, g, b. For example, 75% gives 184 alpha at
		// full fade. Links at 12 alpha or below are skipped.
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
			if (alpha <= 12) continue;
			drawThickLine(overPx, txSoft, tyEaseSoft, tx, tyEase, rgba(spec[3], spec[4], spec[5], alpha), 1);
			fillRect(overPx, tx - 1, tyEase - 1, tx, tyEase, rgba(255, 255, 255, Math.min(255, (int) (alpha * 1.1f))));
		}
		for (int side : new int[]{-1, 1}) {
			// The grit sources sit at x = 144 and x = 224, with five bits each. Their radii run
			// from 14 to 36 and their angles step by 0.42 rad.
			float lockX = 16f * (side < 0 ? 9f : 14f);
			int half = 5;
			for (int j = 0; j < half; j++) {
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

	public void drawHeavyChainRimShatter(float rimY, float progress) {
		if (progress <= 0f || progress >= 1f) return;
		// k saturates at progress 0.78, and fading begins at 0.30.
		float k = easeOutExpo(clamp(progress / 0.78f, 0f, 1f));
		float kTail = Math.max(0f, k - 0.24f);
		float pTail = Math.max(0f, progress - 0.08f);
		float fade = 1f - smoothstep((progress - 0.30f) / 0.70f);
		bridgeEdgesPx(rimY, chainEdgeLR);
		// Columns are dx (mirrored by side), dy, square size (halved around the point), then r, g,
		// b.
		int[][] linkSpec = {
				{22,-18, 2,255,242,198},{30,-9,2,214,207,200},{26,4,3,161,157,159},
				{16,-24,1,255,224,146},{34,-2,2,134,131,138},{18,10,2,188,182,179}};

		for (int s = 0; s < 2; s++) {
			int side = s == 0 ? -1 : 1;
			// Entry 0 pairs with side -1 and entry 1 with side +1.
			float lockX = chainEdgeLR[s];
			// The cross flash shrinks linearly to nothing at 0.42. At 0.21 its arms are 4.5 and
			// 3.5 px at alpha 128.
			if (progress < 0.42f) {
				float flash = 1f - progress / 0.42f;
				int fa = Math.round(255f * flash);
				drawThickLine(overPx, lockX - 9f * flash, rimY, lockX + 9f * flash, rimY, rgba(255, 250, 232, fa), 2);
				drawThickLine(overPx, lockX, rimY - 7f * flash, lockX, rimY + 7f * flash, rgba(235, 242, 255, fa), 1);
			}
			for (int[] spec : linkSpec) {
				float tx = spec[0] * side, ty = spec[1];
				float px = lockX + tx * k, py = Interpolation.mulAdd(progress, 22f, progress, rimY + ty * k);
				float ptx = lockX + tx * kTail, pty = Interpolation.mulAdd(pTail, 22f, pTail, rimY + ty * kTail);
				int hp = Math.round(245f * fade);
				if (hp <= 16) continue;
				float ts = spec[2] * 0.5f;
				fillRect(overPx, px - ts, py - ts, px + ts, py + ts, rgba(spec[3], spec[4], spec[5], hp));
				// Only links with red above 230 get a trailing streak.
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

	public void drawInkMarkPips(float centerX, float headTop, int marks) {
		// Three or more marks all draw three pips.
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
			blendPx(overPx, Math.round(x - 0.5f), Math.round(y), rgba(255, 244, 206, 255));
		}
	}

	public void drawInkPaperCrossBurst(float cx, float cy, float life) {
		// Life outside [0, 0.90] draws nothing. Legs appear only before 0.46 and pages only before
		// 0.85, so 0.85–0.90 is blank.
		if (life < 0f || life > 0.90f) return;
		int legCount = 4;
		if (life < 0.46f) {
			float reach = life / 0.46f;
			float tipScale = 0.88f;
			for (int leg = 0; leg < legCount; leg++) {
				double rad = leg * Math.PI * 0.5;
				float tx = cx + (float) Math.cos(rad) * 28f;
				float ty = cy + (float) Math.sin(rad) * 28f;
				drawPenLineSlash(cx, cy, tx, ty, reach, tipScale, 0f);
			}
		}
		float pFlat = life / 0.85f;
		if (pFlat >= 1f) return;
		// origin eases toward 1. For example, life 0.4 gives about 0.90.
		float origin = 1f - (float) Math.exp(-5.8f * life);
		float acode = 1f - smootherstep((pFlat - 0.48f) / 0.52f);
		for (int page = 0; page < 16; page++) {
			// Even pages are inked and odd pages white. Radii cycle through 16, 23.5, 31 and 38.5.
			boolean twin = (page & 1) == 0;
			float ang = page / 16f * (float) (Math.PI * 2.0) + (twin ? 0.12f : -0.09f);
			float rr = 16f + (page % 4) * 7.5f;
			float tx = Interpolation.mulAdd((float) Math.cos(ang), rr, origin, cx);
			float ty = Interpolation.mulAdd(pFlat, 10f, pFlat,
					Interpolation.mulAdd((float) Math.sin(ang), rr, origin, cy));
			if (twin) drawInked3dBookPage(tx, ty, 3.2f, 2.5f, 1.2f, ang + life * 9f, life * 11f, ang, acode, 0.95f);
			else draw3dWhiteBookPage(tx, ty, 3.2f, 2.5f, 1.3f, ang + life * 8f, -life * 10f, ang, acode, false, false);
		}
	}
}
