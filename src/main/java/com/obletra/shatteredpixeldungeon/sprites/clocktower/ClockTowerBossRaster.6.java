package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

/*
 * Software raster for the clock tower boss effects. These routines paint
 * paper and pen telegraph tiles, pen-line slashes and telegraphs, the surge wake,
 * and the phase-two chain snap and page stream onto the ground and over buffers.
 */
public class ClockTowerBossRaster {

	public final int[] groundPx = new int[129536];
	public final int[] overPx = new int[129536];

	private final float[] ribbonX = new float[64];
	private final float[] ribbonY = new float[64];
	private final float[] streamX = new float[24];
	private final float[] streamY = new float[24];

	public void drawPaperTelegraphTile(int gx, int gy, float flutter, float strength, int dirX, int dirY, boolean pen) {
		// Only rows 6 to 27 are painted; tiles outside that band are skipped.
		if (strength <= 0.02f || gy < 6 || gy >= 28) return;
		// Each grid cell is 16x16 pixels; x1 and y1 are the inclusive last pixel, and drawing
		// stays one pixel inside them.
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

		// When |dirX| equals |dirY|, including a zero direction, the horizontal dash pattern is
		// used.
		if (Math.abs(dirX) >= Math.abs(dirY)) {
			// Java's % keeps the sign of the dividend, so a negative flutter gives a negative
			// remainder; adding 12 keeps wave in 0..11.
			int wave = (int) (gy * 5f + flutter * (pen ? 28f : 16f)) % 12;
			if (wave < 0) wave += 12;
			for (int row : new int[]{4, 10}) {
				// lx ranges over x0+2..x0+11, and rx is clamped so the dash never reaches the
				// tile's outer pixel.
				int lx = x0 + 2 + ((wave + row) % 10);
				int rx = Math.min(x1 - 1, lx + 4);
				drawThickLine(groundPx, lx, y0 + row, rx, y0 + row, BufferUtils2.roundAlpha(edge, 0.85f, 246, 250, 255), 1);
			}
		} else {
			// Same sign correction as the horizontal branch, keeping wave in 0..7.
			int wave = (int) (gx * 3f + flutter * (pen ? 24f : 14f)) % 8;
			if (wave < 0) wave += 8;
			for (int y = y0 + 1 + wave % 4; y < y1 - 1; y += 5)
				drawThickLine(groundPx, x0 + 7, y, x0 + 7, Math.min(y1 - 1, y + 2), rgba(248, 252, 255, edge), 1);
			drawThickLine(groundPx, x0 + 8, y0 + 1, x0 + 8, y1 - 1, BufferUtils2.roundAlpha(edge, 0.55f, 120, 168, 230), 1);
		}
	}

	public void drawPenLineSlash(float ax, float ay, float bx, float by, float age, float bend, float warpAmount) {
		if (age <= 0f || age >= 1f) return;
		float fade = 1f - smootherstep((age - 0.34f) / 0.66f);
		int ink = Math.round(fade * 245f);
		int core = Math.round(fade * 252f);
		if (ink <= 12) return;
		float head = easeOutExpo(clamp(age / 0.40f, 0f, 1f));
		float tail = smootherstep(clamp((age - 0.24f) / 0.76f, 0f, 1f));
		// Scaling caps the tail at 0.42 while the head reaches 1 by age 0.4, so the stroke never
		// shrinks to zero length.
		tail *= 0.42f;
		float len = Math.max(1f, (float) Math.hypot(bx - ax, by - ay));
		float nx = -(by - ay) / len, ny = (bx - ax) / len;
		float thick = Math.min(5.5f, len * 0.045f) * warpAmount;
		float[] penSteps = {4.6f, 2.5f, 1.05f};
		int[] penColors = {rgba(16, 10, 14, ink), rgba(255, 168, 52, core), rgba(255, 250, 222, core)};

		// Layers go from the widest dark ink to the narrowest bright core, so each one paints over
		// the previous; reordering hides the core.
		for (int layer = 0; layer < penColors.length; layer++) {
			float over = penSteps[layer];
			// Samples 0..18 fill one side forward and 37-i fills the other side backward (i=18
			// maps to 19), giving a closed 38-vertex outline within the 64-slot buffers.
			for (int i = 0; i <= 18; i++) {
				float u = i / 18f;
				float vEnd = lerp(tail, head, u);
				float wave = (float) Math.sin(vEnd * Math.PI) * thick;
				float cx = lerp(ax, bx, vEnd) + nx * wave, cy = lerp(ay, by, vEnd) + ny * wave;
				float taper = (float) Math.pow(Math.sin(u * Math.PI), 0.72);
				float sharpness = 1.28f - u * 0.56f;
				float halfWidth = Math.max(0.4f, (1f - 0.32f * age) * (sharpness * taper * over * bend));
				ribbonX[i] = cx + nx * halfWidth;
				ribbonY[i] = cy + ny * halfWidth;
				ribbonX[37 - i] = cx - nx * halfWidth;
				ribbonY[37 - i] = cy - ny * halfWidth;
			}
			// The ribbon buffers are reused by every layer, so each layer must be filled before
			// the next loop pass overwrites them.
			fillPoly(overPx, ribbonX, ribbonY, 38, penColors[layer], 0);
		}

		if (age < 0.75f) {
			// NaN marks that no previous point exists yet, so the first sample only seeds the
			// polyline.
			float wx = Float.NaN, wy = Float.NaN;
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
			float spread = (i * 2.5f + 6f) * ((i & 1) == 0 ? 1f : -1f) * bend;
			float tx = lerp(ax, bx, u) + nx * spread, ty = lerp(ay, by, u) + ny * spread;
			float tlen = 6f * age;
			// (ny, (by-ay)/len) is the unit direction from a to b, so the tick grows along the
			// stroke by 6*age pixels.
			float x2 = tx + ny * tlen, y2 = ty + tlen * ((by - ay) / len);
			float x1 = x2 - ny * 5.5f, y1 = y2 - ((by - ay) / len) * 5.5f;
			drawThickLine(overPx, x1, y1, x2, y2, BufferUtils2.roundAlpha(fade, 210f, 20, 12, 16), 2);
			drawThickLine(overPx, x1, y1, x2, y2, BufferUtils2.roundAlpha(fade, 235f, 255, 210, 108), 1);
		}
	}

	public void drawPenLineTelegraph(float ax, float ay, float bx, float by, float flutter, float strength, boolean charged) {
		if (strength <= 0.02f) return;
		float pulse = 0.82f + 0.18f * (float) Math.sin(flutter * (charged ? 18f : 9f));
		float len = Math.max(1f, (float) Math.hypot(bx - ax, by - ay));
		float nx = -(by - ay) / len, ny = (bx - ax) / len;
		float thick = charged ? 5.2f : 3.6f;
		int ink = Math.min(195, Math.round(strength * (charged ? 150f : 92f) * pulse));
		int line = Math.min(250, Math.round(strength * (charged ? 242f : 178f) * pulse));

		// 17 samples per side with 33-i for the return side give a 34-vertex outline.
		for (int i = 0; i <= 16; i++) {
			float v = i / 16f;
			float wave = thick * (0.15f + 0.85f * (float) Math.pow(Math.sin(v * Math.PI), 0.55));
			float cx = lerp(ax, bx, v), cy = lerp(ay, by, v);
			ribbonX[i] = cx + nx * wave;
			ribbonY[i] = cy + ny * wave;
			ribbonX[33 - i] = cx - nx * wave;
			ribbonY[33 - i] = cy - ny * wave;
		}
		fillPoly(groundPx, ribbonX, ribbonY, 34, rgba(18, 12, 16, ink), 0);
		drawThickLine(groundPx, ax, ay, bx, by, rgba(255, 168, 56, line), charged ? 2 : 1);

		if (!charged) return;
		// The bright dash cycles 2.8 times per unit of flutter; its trailing end starts 0.18
		// behind and is clamped at the line start.
		float dash = (flutter * 2.8f) % 1f;
		float dx = Math.max(0f, dash - 0.18f), dy = dash;
		drawThickLine(groundPx, lerp(ax, bx, dx), lerp(ay, by, dx), lerp(ax, bx, dy), lerp(ay, by, dy),
				rgba(255, 250, 222, line), 2);
	}

	public void drawPenSurgeWake(float[] px, float[] py, int n, float strength, float flutter) {
		if (n < 2 || strength <= 0.02f) return;
		drawEmergenceWakeRibbon(px, py, n, strength * 0.9f, flutter,
				96, 48, 22, 244, 162, 66, 255, 236, 178, 7.4f);
	}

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

	public void drawPhase2ChainSnapAndStream(float ax, float ay, float bx, float by, boolean pen, float age) {
		// Timeline in age units: snap flash and links for 0..0.55, stream for 0..1.35, end burst
		// for 0.82..1.36.
		if (age < 0f || age >= 1.55f) return;
		float mx = (ax + bx) * 0.5f, my = Interpolation.sumScaleAdd(ay, by, 0.5f, 8f);

		if (age < 0.55f) {
			float t = age / 0.55f;
			int alpha = Math.round((1f - smootherstep((t - 0.25f) / 0.75f)) * 255f);
			if (t < 0.32f) {
				float flash = easeOutExpo(t / 0.32f) * 24f;
				drawThickLine(overPx, mx - flash, my, mx + flash, my, rgba(255, 252, 236, alpha), 3);
				drawThickLine(overPx, mx, my - flash * 0.8f, mx, my + flash * 0.8f, rgba(255, 210, 122, alpha), 2);
			}
			for (int i = 0; i < 10; i++) {
				// Fan of chain links thrown over an arc starting at -0.9 pi.
				double angle = i / 9f * 3.1415927f * 1.8f - 2.8274333f;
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
				float draw = t * 1.45f;
				float head = clamp(draw, 0f, 1f);
				float tail = clamp(draw - 0.72f, 0f, 1f);
				// The tail only starts once draw passes 0.72, which is t of about 0.497; very
				// short spans are skipped.
				if (head - tail > 0.04f) {
					float[] offY = {-22f, -7.5f, 7.5f, 22f};
					float[] bowY = {-10.5f, -3.5f, 3.5f, 10.5f};
					float[] startLift = {4f, 0f, 0f, 4f};
					for (int s = 0; s < 4; s++) {
						// 18 points are written into the 24-slot stream buffers.
						for (int i = 0; i < 18; i++) {
							float l = lerp(tail, head, i / 17f);
							float eased = smootherstep(l) * 0.58f + 0.42f * l;
							streamX[i] = lerp(ax + startLift[s], bx, eased);
							float lane = lerp(ay + offY[s], Interpolation.diffScaleAdd(s, 1.5f, 1.2f, by), l);
							float bowed = (float) Math.sin(l * Math.PI) * bowY[s] + lane;
							streamY[i] = (1f - l * 0.7f) * 2f * (float) Math.sin(s * 1.6f + l * 9f) + bowed;
						}
						drawSmoothPolylineRibbon(overPx, streamX, streamY, 18, 2.05f, true, rgba(248, 184, 68, ink));
						drawSmoothPolylineRibbon(overPx, streamX, streamY, 18, 1.18f, true, rgba(14, 10, 18, line));
					}
				}
			} else {
				for (int i = 0; i < 24; i++) {
					// Pages sharing i % 7 launch together; the seven groups are staggered 0.045
					// apart and each travels over 1.05 age units.
					float pt = (age - (i % 7) * 0.045f) / 1.05f;
					if (pt < 0f || pt >= 1f) continue;
					// i*11 % 45 - 22 places each page between -22 and +22 pixels off the line, for
					// example i=3 gives 33-22=11.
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
			// rt runs 0..1 across the 0.54-long burst window.
			float rt = (age - 0.82f) / 0.54f;
			float fade = 1f - smoothstep(rt);
			float expand = easeOutExpo(rt) * 26f;
			int alpha = Math.round(fade * 245f);
			drawThickLine(overPx, bx - expand, by, bx + expand, by, rgba(255, 246, 212, alpha), 2);
			drawThickLine(overPx, bx, by - expand, bx, by + expand, rgba(255, 182, 72, alpha), 2);
			for (int i = 0; i < 8; i++) {
				// Eight pages spaced pi/4 apart cover a full circle and rotate together as rt
				// grows.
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

}
