package com.obletra.shatteredpixeldungeon.effects;

import PathUtils.BufferUtils2;

import java.util.Arrays;

import Easing2.Interpolation;
import app.util.random.LevelEffectCallback;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Host: the shared software pixel-buffer core. Owns the composite buffer and exposes the
 * drawing primitives (clear / put / bezier / spool / string / …).
 */
public class ThreadSpoolUltRasterizer {
	public final int   width, height;
	public final int[] pixels;

	// ---- colour palettes ----
	public static final int RED_D = rgb(0x5A,0x00,0x09);
	public static final int RED   = rgb(0xFF,0x17,0x44);
	public static final int RED_M = rgb(0xBE,0x0A,0x28);
	public static final int WHITE = rgb(0xFF,0xFF,0xFF);
	public static final int[] BONE  = { rgb(0x3E,0x00,0x07), rgb(0xC6,0x28,0x28), rgb(0xD6,0xCC,0xB4), rgb(0xF5,0xF5,0xEC), rgb(0xFF,0xFF,0xFF) };
	public static final int OUTL = rgb(0x0E,0x04,0x06);
	public static final int[] YARN = { rgb(0x46,0x00,0x0C), rgb(0x8C,0x06,0x1E), rgb(0xCD,0x12,0x34), rgb(0xFF,0x46,0x64), rgb(0xFF,0xC8,0xD2) };
	public static final int CRACK = rgb(0x1E,0x08,0x0A);
	public static final int PIT   = rgb(0x14,0x04,0x06);
	public static final int VIGNETTE = rgb(0x0A,0x02,0x05);

	public static int rgb(int r, int g, int b) { return r << 16 | g << 8 | b; }

	public ThreadSpoolUltRasterizer(int w, int h) {
		// Each side is at least 1, so the pixel array and the spear layer are never empty.
		this.width = Math.max(1, w);
		this.height = Math.max(1, h);
		pixels = new int[width * height];
		spearLayer = new int[width * height];
	}

	public void clear() { Arrays.fill(pixels, 0); }

	// --- Index-addressed source-over compositing ---
	// Blends an opaque colour into the pixel at p with alpha a. An empty target
	// simply takes the colour at that alpha; otherwise the colours are mixed by
	// their share of the combined alpha.
	private void blendIndex(int p, int c, int a) {
		int db0 = pixels[p];
		int da0 = db0 >>> 24;
		// An empty target takes the colour at the source alpha, so nothing is mixed with the black
		// of an empty pixel.
		if (da0 == 0) { pixels[p] = (a << 24) | (c & 0x00FFFFFF); return; }
		float sa = a  / 255f, da = da0 / 255f;
		float outA = sa + da * (1f - sa);
		float wd = da * (1f - sa) / outA, ws = sa / outA;
		int nr = (int) BufferUtils2.mix((db0 >> 16) & 0xFF, wd, ((c >> 16) & 0xFF) * ws, 0.5f);
		int ng = (int) BufferUtils2.mix((db0 >>  8) & 0xFF, wd, ((c >>  8) & 0xFF) * ws, 0.5f);
		int nb = (int) BufferUtils2.mix( db0        & 0xFF, wd, ( c        & 0xFF) * ws, 0.5f);
		int no = min(255, (int)(outA * 255f + 0.5f));
		pixels[p] = (no << 24)
				| (min(255, nr) << 16)
				| (min(255, ng) << 8)
				| min(255, nb);
	}

	/** Vignette mask (ARGB) sized to the layer plus padding on every side; its
	 *  alpha rises from the centre outward. */
	public static int[] buildVignette(int layerW, int layerH, int padding) {
		int vw = layerW + padding * 2, vh = layerH + padding * 2;
		int[] vm = new int[vw * vh];
		float cx = padding + layerW * 0.5f, cy = padding + layerH * 0.5f;
		// Radii are at least 1 so an empty layer does not divide by zero.
		float rx = Math.max(1, layerW * 0.62f), ry = Math.max(1, layerH * 0.62f);
		for (int y = 0; y < vh; y++) for (int x = 0; x < vw; x++) {
			float d = (float) Math.hypot((x - cx) / rx, (y - cy) / ry);
			// Alpha is 0.15*255 ≈ 38 up to d = 0.35 and reaches 255 from d ≈ 1.06.
			float m = ThreadSpoolUltTimeline.clamp01((d - 0.35f) * 1.4f);
			int a = (int)((0.15f + m * 0.85f) * 255f + 0.5f);
			vm[y * vw + x] = (a << 24) | VIGNETTE;
		}
		return vm;
	}

	// --- Core point plot ---
	public static int round(float v) { return (int) Math.floor(v + 0.5f); }

	public void put(float x, float y, int c) {
		// Rounding uses floor(v + 0.5), so -0.4 becomes 0 and -0.6 becomes -1. Out-of-range pixels
		// are dropped.
		int ix = round(x), iy = round(y);
		if (ix < 0 || iy < 0 || ix >= width || iy >= height) return;
		pixels[iy * width + ix] = 0xFF000000 | (c & 0x00FFFFFF);
	}

	/** Alpha-blended plot at sub-coord (x,y), composited through blendIndex. */
	public void put(float x, float y, int c, int a) {
		// Full alpha goes to the opaque plot; zero or negative alpha draws nothing.
		if (a >= 255) { put(x, y, c); return; }
		if (a <= 0) return;
		int ix = round(x), iy = round(y);
		if (ix < 0 || iy < 0 || ix >= width || iy >= height) return;
		blendIndex(iy * width + ix, c, a);
	}

	// --- Math helpers (stateless except the reused bezier out[2]) ---
	private final float[] tmp = new float[2];

	/**
	 * Unlike %, the result is never negative for positive m, e.g. floorMod(-0.5, 2.6) = 2.1.
	 */
	private static float floorMod(float a, float m) { float r = a % m; return r < 0 ? r + m : r; }

	public static float hash01(int x, int y, int seed) {
		// The int products wrap on overflow. Only the low 24 bits are kept, so the result lies in
		// [0, 1).
		int h = seed * 1442695041 + (y * 668265263 + x * 374761393);
		h = (h ^ (h >>> 13)) * 1274126177;
		h = (h ^ (h >>> 16)) & 0x00FFFFFF;
		return h / 16777216f; // 0xFFFFFF + 1
	}

	public static void bezier(float ax,float ay,float bx,float by,float cx,float cy,float t,float[] out) {
		float u = 1 - t;
		out[0] = ax*(u*u) + bx*(u*2*t) + cx*(t*t);
		out[1] = ay*(u*u) + by*(u*2*t) + cy*(t*t);
	}

	// --- The spool: incised disc of woven lines ---
	public void spool(float spX, float spY, float rr, float T, float eP, float flick, int sgn) {
		int ri = (int) rr;
		float r2 = rr + 0.5f;
		// The loop reaches ri + 2 so that the outline ring out to rr + 1.5 is covered.
		for (int y = -ri - 2; y <= ri + 2; y++) {
			for (int x = -ri - 2; x <= ri + 2; x++) {
				float B = (float) Math.hypot(x, y);
				if (B > r2) {
					if (B <= rr + 1.5f) put(spX + x, spY + y, OUTL, 230);
					continue;
				}
				float C = B / r2;
				float D = (float) Math.sqrt(Math.max(0, 1 - C * C));

				float E = D * 0.6f + ((-0.5f * x - 0.6f * y) / r2) * 0.6f;

				int F = 0;
				for (int g = 0; g < 2; g++) {
					float H = (g == 0) ? 0.45f : -1.15f;
					float I = (float) Math.cos(H), J = (float) Math.sin(H);
					float O = -x * J + y * I;
					float Q = floorMod(LevelEffectCallback.scaledLinear(g, 0.3f, 0.9f, T, O * O * 0.35f / r2 * (g == 0 ? 1 : -1) + (x * I + y * J)), 2.6f);
					if (Q < 0.85f &&           B < rr - 0.3f) F = (g == 0) ? 2 : 1;
				}
				// K is 0..2, so L is 0..3; min(4, L) guards the YARN index.
				int K = (int) Math.max(0, Math.min(2.99f, (E + 0.4f) * 2.2f));
				int L = K + 1;
				if (F == 2) L = Math.max(0, K - 1);
				else if (F == 1) L = Math.max(0, K);

				int M = YARN[Math.min(4, L)];
				if (eP > 0) {
					float R = Interpolation.wave(D, 0.7f, 0.3f, eP);
					int N = (M >> 16) & 0xFF, U = (M >> 8) & 0xFF, V = M & 0xFF;
					M = rgb((int)(N + (255 - N) * R), (int)(U + (255 - U) * R), (int)(V + (255 - V) * R));
				}
				put(spX + x, spY + y, M);
			}
		}
		put(spX - rr * 0.45f, spY - rr * 0.5f, YARN[4]);
		for (int dr = 0; dr < 10; dr++) {
			float e = dr / 9f;
			put(spX + sgn * (rr * 0.6f + 4 * e + 1.2f * (float) Math.sin(e * 3 + flick * 8)), spY + rr * 0.6f + e * 5, YARN[2]);
		}
	}

	/** Straight-spear rasterizer. Draws a bone spear along direction `deg` from
	 *  (sx,sy), grown to t01 of tipLen, drops pixels below dissolveStartY or whose
	 *  position-keyed hash falls under coverage, then outlines the survivors in
	 *  OUTL and writes them over the buffer. */
	public void spear(float sx, float sy, float deg, float tipLen, float t01, float coverage,
					  float dissolveStartY, int burstSeed) {
		if (t01 <= 0f) return;
		double rad = Math.toRadians(deg);
		float dax = (float) Math.sin(rad), day = (float) -Math.cos(rad); // unit along-axis
		float dpx = -day, dpy = dax;                                     // unit cross-axis
		float L = tipLen * t01;                                          // current length

		// 1) paint the shaft into the spear layer
		touchedCount = 0;
		// Steps of half a pixel along and across, so a diagonal shaft leaves no gaps.
		int rs = (int)(L * 2) + 1;
		for (int s = 0; s <= rs; s++) {
			float along = s / 2f;
			// u is measured against the full tipLen, not the grown length L, so a half-grown spear
			// shows only the thick base. max(1, ...) keeps a zero tipLen from dividing by zero.
			float u     = min(1f, along / max(1, tipLen)); // 0 base → 1 tip
			// Half-width is 3.0 at the base (u=0) and 0.4 at the tip (u=1). Every 9 units along
			// the shaft, outside the tip region, it widens by 0.9 to form a ridge.
			float half  = 0.4f + 2.6f * (float) Math.pow(1f - u, 0.7f);
			if (abs(along % 9f - 4.5f) < 1f && u < 0.8f) half += 0.9f;
			int rh = (int)(half * 2) + 2;
			for (int h = (int)(-half * 2) - 1; h < rh; h++) {
				float across = h / 2f;
				if (abs(across) > half) continue;
				float px = sx + dax * along + dpx * across;
				float py = sy + day * along + dpy * across;
				float c  = across / max(0.6f, half);
				int col;
				if      (u > 0.9f)  col = BONE[4];
				else if (c < -0.35f) col = BONE[3];
				else if (c < 0.45f)  col = BONE[2];
				else if (c < 0.8f)   col = BONE[1];
				else                 col = BONE[0];
				if (abs(c - 0.15f) < 0.12f && u > 0.1f && u < 0.85f) col = BONE[1];
				mark(px, py, col);
			}
		}
		// shaft binding wraps (drawn over the raw shaft, before dissolve)
		float[] wraps = { tipLen * 0.35f, tipLen * 0.6f };
		for (int wi = 0; wi < 2; wi++) {
			float at = wraps[wi];
			// A wrap is skipped until the spear has grown past its position.
			if (at >= L) continue;
			for (int side = -1; side <= 1; side += 2) {
				for (int k = 0; k < 4; k++) {
					float wd = Interpolation.wave(k, 0.8f, 2.5f, side);
					float px = sx + dax * (at - k) + dpx * wd;
					float py = sy + day * (at - k) + dpy * wd;
					mark(px, py, side < 0 ? BONE[3] : BONE[2]);
				}
			}
		}

		// 2) dissolve: clear pixels below limitY, and pixels whose hash (keyed on
		// the offset from the tail) falls under coverage.
		int cxPx = round(sx), cyPx = round(sy);
		// A NaN dissolveStartY turns off the row cut-off.
		int limitY = Float.isNaN(dissolveStartY) ? Integer.MAX_VALUE : round(dissolveStartY);
		for (int k = 0; k < touchedCount; k++) {
			int p = touched[k]; int ix = p % width, iy = p / width;
			// The hash is keyed on the offset from the rounded tail, so the dissolve pattern moves
			// with the spear and repeats for the same burstSeed. Pixels with a row below limitY
			// are always removed.
			if (iy > limitY || (coverage > 0f && hash01(ix - cxPx, iy - cyPx, burstSeed) < coverage)) {
				spearLayer[p] = 0;
			}
		}

		// 3) outline pass: OUTL blended onto empty 4-neighbours of surviving pixels
		for (int k = 0; k < touchedCount; k++) {
			// Dissolved pixels stay in touched but are now 0, so they get no outline and may
			// themselves receive outline from surviving neighbours.
			int p = touched[k]; if (spearLayer[p] == 0) continue;
			int ix = p % width, iy = p / width;
			outlineAt(ix + 1, iy); outlineAt(ix - 1, iy);
			outlineAt(ix, iy + 1); outlineAt(ix, iy - 1);
		}
		// Survivors are written after the outline pass; outlineAt never blends onto a surviving
		// spear pixel, so the two never overlap.
		for (int k = 0; k < touchedCount; k++) {
			int c = spearLayer[touched[k]];
			if (c != 0) pixels[touched[k]] = c;
		}
		// reset spearLayer entries (only touched ones — others are already 0)
		for (int k = 0; k < touchedCount; k++) spearLayer[touched[k]] = 0;
		touchedCount = 0;
	}

	private void outlineAt(int px, int py) {
		if (px < 0 || py < 0 || px >= width || py >= height) return;
		int p = py * width + px;
		if (spearLayer[p] != 0) return;
		blendIndex(p, OUTL, 230);
	}

	/** Spear layer: opaque spear colours per pixel (0 = empty), plus the list of
	 *  indices written during the current spear() call. */
	private final int[] spearLayer;
	private int[] touched = new int[512];
	private int touchedCount = 0;

	/** Quadratic-bezier string from (x1,y1) to (x2,y2), bowed by bow and drawn
	 *  between otStart and otEnd along its length: a dark red border, a twisted
	 *  red strand, an optional white sheen and, with led > 0, moving sparks. */
	public void string(float x1, float y1, float x2, float y2, float bow, float otStart, float otEnd, float vib,
					   float scale, float phase, float T, float amp, float sheen, float led) {
		float mx = (x1 + x2) / 2, my = (y1 + y2) / 2 + bow;
		float dx = x2 - x1, dy = y2 - y1, L = (float) Math.hypot(dx, dy);
		// A zero-length string keeps L = 1 to avoid dividing by zero; its normal is then (0, 0).
		if (L == 0) L = 1;
		float nx = -dy / L, ny = dx / L;
		int rs = (int)(L * 2) + 2;
		// Border alpha goes from 110 at amp 0 to 230 at amp 1.
		int a = (int)(110 + amp * 120);
		int core = (vib > 0.6f || sheen > 0.5f || amp > 0.8f) ? WHITE : RED;
		// twist rate of the strand grows with vib / amp
		float lim = 0.55f + 0.5f * max(vib, amp);
		for (int i = 0; i <= rs; i++) {
			float t = (float) i / rs;
			if (t < otStart || t > otEnd) continue;
			// tmp is shared by every call, so string() must not run on two threads at once.
			bezier(x1, y1, mx, my, x2, y2, t, tmp);
			float sway = (float) Math.sin(t * Math.PI) * scale * (float) Math.sin(BufferUtils2.mix(phase, 70, 11*t, T));
			float px = tmp[0] + nx * sway, py = tmp[1] + ny * sway;
			put(px + nx, py + ny, RED_D, a);
			put(px - nx, py - ny, RED_D, a);
			if (amp > 0.55f) { put(px + nx*2, py + ny*2, RED_D, (int)(90 * amp)); put(px - nx*2, py - ny*2, RED_D, (int)(90 * amp)); }
			float lp = BufferUtils2.mix(phase, 14, t * L * lim, T);
			float l = (float) Math.sin(lp) * 0.9f;
			int deep = (Math.cos(lp) > 0) ? 1 : 0;
			put(px + nx*l, py + ny*l, deep != 0 ? core : RED_M);
			put(px - nx*l, py - ny*l, deep != 0 ? RED : RED_M);
			if (abs(l) < 0.35f) put(px, py, core == WHITE ? WHITE : RED);
			if (sheen > 0) put(px - nx*0.5f, py - ny*0.5f, WHITE, (int)(sheen * 255));
		}
		if (led > 0) {
			for (int i = 0; i < 5; i++) {
				// u lies in (0, 1]. Sparks exactly at otStart or otEnd are skipped.
				float u = 1 - floorMod(0.13f * T + (i / 5.0f + Interpolation.wave(led, 2.5f, 1.2f, phase)), 1);
				if (!(u > otStart && u < otEnd)) continue;
				bezier(x1, y1, mx, my, x2, y2, u, tmp);
				put(tmp[0], tmp[1], WHITE);
				put(tmp[0] + nx, tmp[1] + ny, RED);
				if (led > 0.5f) put(tmp[0] - nx, tmp[1] - ny, RED);
			}
		}
	}

	private void mark(float x, float y, int c) {
		int ix = round(x), iy = round(y);
		if (ix < 0 || iy < 0 || ix >= width || iy >= height) return;
		int idx = iy * width + ix;
		if (spearLayer[idx] == 0) {
			// Each pixel's index is listed in touched only the first time it is marked. The OR
			// with 0xFF000000 below keeps every stored colour nonzero, so 0 in spearLayer always
			// means "not painted yet". The list doubles when full.
			if (touchedCount == touched.length) touched = Arrays.copyOf(touched, touched.length * 2);
			touched[touchedCount++] = idx;
		}
		spearLayer[idx] = 0xFF000000 | c;
	}

	// --- Pattern primitives ---

	/** Six-point spark ring around (x,y), rotated by T. */
	public void ringSpark(float x, float y, float speed, float T) {
		int c = speed < 0.5f ? WHITE : RED;
		float r = 2 + speed * 5;
		for (int i = 0; i < 6; i++) {
			double ang = i * Math.PI * 2.0 / 6 + T;
			put(x + (float) Math.cos(ang) * r, y + (float) Math.sin(ang) * r, c);
		}
	}

	/** Sine-arched vertical cord from y1, drawn over fraction t of its length. */
	public void cord(float x, float y1, float y2, float t, float amp, float mix, float phase) {
		float len = y2 - y1, yy = y1 + len * t;
		// denom is at least 1 to avoid dividing by zero. If y2 < y1 and t > 0, the loop draws
		// nothing.
		float denom = Math.max(1f, len);
		for (float ty = y1; ty <= yy; ty += 1) {
			float s = (float) Math.sin(Math.PI * ((ty - y1) / denom));
			float sv = (float) Math.sin(mix * 6f + phase);
			put(x + s * amp * sv, ty, RED_M, 200);
		}
	}

	/** Crack arms from origin plus a pit under it. The caller supplies the arm
	 *  angles and lengths, so the rasterizer stays stateless. */
	public void groundCrack(float px, float py, float t, float[] rotate, float[] len) {
		if (t <= 0) return;
		// len must have at least as many entries as rotate.
		for (int i = 0; i < rotate.length; i++) {
			float A = len[i] * t;
			float c = (float) Math.cos(rotate[i]), s = (float) Math.sin(rotate[i]);
			for (int n = 0; n < (int) A; n++) put(Interpolation.wobble(c, n, 1.4f, px), Interpolation.wobble(s, n, 0.45f, py - 1), CRACK, 220);
		}
		int I = (int)(220 * t);
		for (int x = -5; x <= 5; x++) for (int y = -1; y <= 1; y++) {
			// The pit is an ellipse of half-width 5 and half-height about 1.6, with alpha 220*t.
			if (x * x / 25f + y * y / 2.5f < 1) put(px + x, py + y, PIT, I);
		}
	}
}
