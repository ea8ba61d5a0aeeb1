package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import Easing2.Interpolation;

import java.util.Arrays;
import java.util.Random;

/** Pure-software, deterministic rasteriser for the vine strike effect.
 *  The effect draws a cubic Bezier vine plus its dirt and impact details into
 *  {@link #pixels}. {@link #blend} clips to the buffer bounds, so callers
 *  don't need to pre-check coordinates. */
public class VineRasterizer {

	/** Number of segments the Bezier curve is sampled at when drawing the vine. */
	private static final int SEG = 220;
	/** Vine palette, from brightest to darkest. */
	public static final int V_HI   = argb(255, 0x96, 0xc4, 0x5c); // #96c45c
	public static final int V_MID  = argb(255, 0x50, 0x88, 0x3c); // #50883c
	public static final int V_LO   = argb(255, 0x2a, 0x58, 0x2e); // #2a582e
	public static final int V_DARK = argb(255, 0x14, 0x2e, 0x20); // #142e20

	public static final int OUTLINE = argb(215, 0x0c, 0x10, 0x0e);

	public static final int DIRT0 = argb(255, 0x3a, 0x2a, 0x1e);
	public static final int DIRT1 = argb(255, 0x60, 0x46, 0x2e);
	public static final int DIRT2 = argb(255, 0x8e, 0x6c, 0x48);

	/** Floor-impact palette. */
	public static final int HOLE      = argb(255, 0x18, 0x12, 0x10); // dark pit interior
	public static final int CRACK     = argb(255, 0x1a, 0x14, 0x10); // crack lines
	public static final int TURF      = argb(255, 0x5c, 0x78, 0x34); // turf lip
	public static final int SPARK_HOT = argb(255, 0xff, 0xf8, 0xd2); // dust-burst core
	public static final int SPARK_WARM = argb(255, 0xe6, 0xd2, 0x8c); // warm core tint
	public static final int RING_PALE = argb(255, 0xd2, 0xc4, 0x96); // pale shockwave ring

	public final int width;
	public final int height;
	/** Row-major ARGB8888 (bit 31 = alpha ... bit 0 = blue). */
	public final int[] pixels;

	/** Shade band keys into VINE_PAL, sized width*height. Reused per draw. */
	private final byte[] vineKeys;

	private final float[] crackAng = new float[5];
	private final float[] crackLen = new float[5];
	private final float[] clodAng = new float[10];
	private final float[] clodSpd = new float[10];
	private final int[] clodCol = new int[10];

	/**
	 * Width and height are raised to at least 1, so the buffers are never empty. One seeded Random
	 * drives every jitter below in a fixed order: cracks first, then clods. Reordering or adding
	 * draws changes the picture for the same seed.
	 */
	public VineRasterizer(int w, int h, long seed) {
		width = Math.max(1, w);
		height = Math.max(1, h);
		pixels = new int[width * height];
		vineKeys = new byte[width * height];
		Random rng = new Random(seed);
		for (int i = 0; i < 5; i++) {
			// Five cracks spaced evenly, 2π/5 apart, each nudged by up to ±0.3 rad.
			crackAng[i] = (float) (i * 2 * Math.PI / 5f + (rng.nextFloat() * .6f - .3f));
			crackLen[i] = LevelEffectCallback.randomFloat(rng, .4f, .7f);
		}
		int[] dirtCols = { DIRT0, DIRT1, DIRT2 };
		for (int i = 0; i < 10; i++) {
			// Centred on -π/2, which points up on screen (y grows downward), spread ±1.1 rad.
			clodAng[i] = (float) (-Math.PI / 2 + (rng.nextFloat() * 2.2f - 1.1f));
			clodSpd[i] = LevelEffectCallback.randomFloat(rng, 7f, 9f);
			// Clods 0, 3, 6 and 9 are vine green. nextInt runs only for the others, so this test
			// also fixes how many random draws are used.
			clodCol[i] = (i % 3 == 0) ? V_MID : dirtCols[rng.nextInt(3)];
		}
	}

	// --- pure geometry ----------------------------------------------------

	/** Pack ints in [0,255] into an ARGB8888 int (bit 31 = alpha ... bit 0 = blue). */
	public static int argb(int a, int r, int g, int b) {
		// Out-of-range inputs wrap instead of clamping: 256 packs as 0.
		return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	/** Evaluate a cubic Bezier at t; writes (x,y) into out. ctrl = {p0x,p0y,p1x,p1y,p2x,p2y,p3x,p3y}. */
	public static void bezier(float[] ctrl, float t, float[] out) {
		float u = 1f - t;
		float b0 = u * u * u;
		float b1 = 3f * u * u * t;
		float b2 = 3f * u * t * t;
		float b3 = t * t * t;
		out[0] = b0 * ctrl[0] + b1 * ctrl[2] + b2 * ctrl[4] + b3 * ctrl[6];
		out[1] = b0 * ctrl[1] + b1 * ctrl[3] + b2 * ctrl[5] + b3 * ctrl[7];
	}

	/** Derivative of the cubic Bezier at t; writes (dx,dy) into out. */
	public static void bezierDeriv(float[] ctrl, float t, float[] out) {
		float u = 1f - t;
		float b0 = 3f * u * u;
		float b1 = 6f * u * t;
		float b2 = 3f * t * t;
		out[0] = b0 * (ctrl[2] - ctrl[0]) + b1 * (ctrl[4] - ctrl[2]) + b2 * (ctrl[6] - ctrl[4]);
		out[1] = b0 * (ctrl[3] - ctrl[1]) + b1 * (ctrl[5] - ctrl[3]) + b2 * (ctrl[7] - ctrl[5]);
	}

	/** Build the 4 cubic control points (8 floats) from the strike endpoints. */
	public static float[] controlPoints(float hx, float hy, float ax, float ay, float dx, float dy, float vx) {
		float ddx = ax - dx;
		float ddy = ay - dy;
		float len = (float) Math.sqrt(ddy * ddy + ddx * ddx);
		// If the two points nearly coincide, the direction falls back to (1,0) to avoid dividing
		// by zero.
		float cx = len > 0.001f ? ddx / len : 1f;
		float cy = len > 0.001f ? ddy / len : 0f;
		float kk = Interpolation.productPlus(len, 0.18f, vx, 4f);
		return new float[]{ hx, hy,
				hx + 1f, hy - 14f - vx * 4f,
				Interpolation.productPlus(cx, len, 0.35f, dx), Interpolation.productPlus(cy, len, 0.35f, dy) - kk * 1.1f,
				cx * 5f + dx, cy * 2f + (dy + 2f) };
	}

	private static int floorToInt(float v) {
		return (int) Math.floor(v);
	}

	public static float floorMod(float a, float b) {
		// Java % keeps the dividend's sign, so the result is shifted up: floorMod(-1, 4) = -1 + 4
		// = 3.
		float r = a % b;
		return r < 0f ? r + b : r;
	}

	private static int hash(int v) {
		int h = v ^ (v >>> 16);
		h *= 0x7feb352d;
		h ^= h >>> 15;
		h *= 0x846ca68b;
		h ^= h >>> 16;
		// Masked to non-negative, so the callers' shifts and % give non-negative fields.
		return h & 0x7fffffff;
	}

	/** Shade band key into VINE_PAL: 4=V_HI ... 1=V_DARK, with an ordered dither
	 *  stepping the two brightest bands down by one. */
	public static int shadeKey(float u, float along, float across) {
		// u is the position across the vine in [-1,1]. The most negative side gets the brightest
		// band.
		int k = u < -0.62f ? 4 : (u < 0.05f ? 3 : (u < 0.6f ? 2 : 1));
		if (k >= 3 && floorMod(across * 1.2f + along * 0.55f, 4f) < 0.9f) k--;
		return k;
	}

	/** Width of the vine at curve parameter along, tapering towards the tip. */
	public static float taper(float along, float totalLen) {
		// Guards against a zero total and clamps negatives. Width runs from 8.5 at t=0 to 2.5 at
		// t=1. For example, 0.25 of length 0.5 gives t=0.5, 0.5^0.8≈0.57, width≈5.1.
		float t = along / Math.max(totalLen, 1e-6f);
		return 8.5f - (float) Math.pow(t < 0 ? 0 : t, 0.8) * 6f;
	}

	// --- pixel plumbing ---------------------------------------------------

	/** Alpha-blend 'col' (its alpha scaled by a) over the pixel at (x,y).
	 *  Straight-alpha Porter-Duff 'over' in ARGB8888. */
	public void blend(int x, int y, int col, float a) {
		if (x < 0 || y < 0 || x >= width || y >= height) return;
		// Scaled source alpha. Zero skips the pixel. 255 or more overwrites it with alpha forced
		// to 255.
		int ca = (int) (((col >>> 24) & 0xFF) * a);
		if (ca <= 0) return;
		int idx = y * width + x;
		if (ca >= 255) {
			pixels[idx] = 0xFF000000 | col;
			return;
		}
		int d = pixels[idx];
		float sa = ca / 255f;
		// Weight of the existing colour. outA ≥ sa > 0 here, so the divisions below are safe.
		float dw = (1f - sa) * (((d >>> 24) & 0xFF) / 255f);
		float outA = sa + dw;
		int rr = (int) (((d >> 16 & 0xFF) * dw + (col >> 16 & 0xFF) * sa) / outA);
		int gg = (int) (((d >> 8 & 0xFF) * dw + (col >> 8 & 0xFF) * sa) / outA);
		int bb = (int) (((d & 0xFF) * dw + (col & 0xFF) * sa) / outA);
		int aa = Math.round(outA * 255f);
		pixels[idx] = argb(aa, rr, gg, bb);
	}

	public void clear() {
		Arrays.fill(pixels, 0);
	}

	public void put(int x, int y, int col) {
		blend(x, y, col, 1f);
	}

	// --- whole-vine composite --------------------------------------------

	/** Rasterise the vine along the sampled Bezier up to curve parameter
	 *  {@code length}, shaded in bands with a 1px outline rim, at the given
	 *  alpha. Returns the number of covered pixels. */
	public int drawVine(float[] ctrl, float length, float alpha) {
		// Nothing is drawn and vineKeys is left as it was.
		if (length <= 0f) return 0;
		// The key buffer is shared across calls and must start empty.
		Arrays.fill(vineKeys, (byte) 0);

		int covered = 0;
		float[] p = new float[2];
		float[] d = new float[2];
		float arc = 0f;
		float lx = ctrl[0], ly = ctrl[1];

		for (int i = 0; i <= SEG; i++) {
			float t = (float) i / SEG;
			// length is a cutoff on the curve parameter, not pixels. Values ≥ 1 draw the whole
			// curve.
			if (t > length) break;
			bezier(ctrl, t, p);
			// Approximate arc length in pixels, used to run the dither along the vine. The first
			// sample adds 0 because the curve starts at ctrl[0..1].
			arc += (float) Math.hypot(p[0] - lx, p[1] - ly);
			lx = p[0]; ly = p[1];

			bezierDeriv(ctrl, t, d);
			float dl = (float) Math.hypot(d[0], d[1]);
			// A zero derivative (coincident control points) gets an upward tangent in its place.
			if (dl < 1e-6f) { d[0] = 0f; d[1] = -1f; dl = 1f; }
			float tx = d[0] / dl, ty = d[1] / dl;
			float nx = tx, ny = -ty;
			final float LX = -0.80f, LY = -0.60f;     // light up-left (screen y down)
			// The sign is picked against the light, so the shading side does not swap as the curve
			// bends.
			if (nx * LX + ny * LY < 0) { nx = -nx; ny = -ny; }

			float halfW = taper(t, length) / 2f;
			// step across the vine, perpendicular to the tangent
			for (float s = -halfW; s <= halfW + 1e-6f; s += 0.35f) {
				int px = floorToInt(p[0] - ny * s);
				int py = floorToInt(p[1] - nx * s);
				if (px < 0 || py < 0 || px >= width || py >= height) continue;
				// halfW is at least 1.25 because t ≤ length, so this division is safe.
				int k = shadeKey(s / halfW, arc, s);
				int idx = py * width + px;
				// Counts each pixel once, the first time any band touches it.
				if (vineKeys[idx] == 0) covered++;
				if (k > vineKeys[idx]) vineKeys[idx] = (byte) k;  // brighter band wins
			}
		}

		// Colour fill + 1px outline rim around the footprint.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int k = vineKeys[y * width + x];
				// Every key is final before this pass. The rim goes only on empty pixels with a
				// covered 4-neighbour.
				if (k != 0) {
					blend(x, y, VINE_PAL[k], alpha);
				} else if ((x > 0 && vineKeys[y * width + x - 1] != 0)
						|| (x < width - 1 && vineKeys[y * width + x + 1] != 0)
						|| (y > 0 && vineKeys[y * width - width + x] != 0)
						|| (y < height - 1 && vineKeys[y * width + width + x] != 0)) {
					blend(x, y, OUTLINE, alpha);
				}
			}
		}
		return covered;
	}

	/**
	 * Index 0 means empty and is never drawn.
	 */
	private static final int[] VINE_PAL = { 0, V_DARK, V_LO, V_MID, V_HI };

	// --- per-phase composites --------------------------------------------

	/** Stack of outlined highlight flecks wrapping the vine; {@code level} is
	 *  clamped to [0,1] and sets how many of the 9 flecks are drawn. */
	public void drawWrap(float hx, float hy, float level, int dx, float alpha) {
		int x = Math.round(hx), y = Math.round(hy);
		// Fleck count is 0 to 9.
		int k = Math.round(Math.max(0f, Math.min(1f, level)) * 9f);
		for (int i = 0; i < k; i++) {
			// Flecks start at x+5·dx and step back by dx. The sign of dx sets the direction.
			int fx = (5 - i) * dx + x;
			int fy = y + 2 + (i >= 3 && i <= 5 ? 1 : 0);
			blend(fx, fy - 1, OUTLINE, alpha);
			blend(fx, fy, V_HI, alpha);
			blend(fx, fy + 1, V_LO, alpha);
			blend(fx, fy + 2, OUTLINE, alpha);
		}
	}

	/** Small elliptical dirt mound, raised by {@code rise} pixels. */
	public void drawBulge(float cx, float gy, float rise, int fwd) {
		int x0 = Math.round(cx) + fwd;
		int y0 = Math.round(gy);
		for (int px = -4; px <= 4; px++) {
			for (int py = -1; py <= 1; py++) {
				float nx = px / 4.5f, ny = py / 1.5f;
				// Strictly inside an ellipse with radii 4.5 × 1.5.
				if (nx * nx + ny * ny >= 1f) continue;
				put(x0 + px, y0 + 3 + py - Math.round(rise), py < 0 ? DIRT2 : DIRT1);
			}
		}
	}

	/** Ten clods thrown out on a ballistic arc; nothing is drawn outside
	 *  age [0, 0.95). */
	public void drawClods(float fx, float fy, float age) {
		if (age < 0 || age >= 0.95f) return;
		for (int i = 0; i < 10; i++) {
			int px = Math.round(fx + (float) Math.cos(clodAng[i]) * clodSpd[i] * age);
			// The 30·age² term pulls clods downward as age grows.
			int py = Math.round(30f * age * age + Interpolation.productPlus((float) Math.sin(clodAng[i]), clodSpd[i], age, 3f + fy));
			put(px, py, clodCol[i]);
			put(px + 1, py, clodCol[i]);
			put(px, py + 1, clodCol[i]);
			if (i % 2 == 0) put(px + 1, py + 1, clodCol[i]);
		}
	}

	/** Radial fracture lines around the impact point; their length grows with
	 *  {@code level}, or with {@code fadeOpacity} capped at 1.5 if that is larger. */
	public void drawCracks(float cx, float by, float level, float fadeOpacity, float tint) {
		if (level <= 0f && fadeOpacity <= 0f) return;
		// fadeOpacity counts for at most 1.5.
		level = Math.max(level, Math.min(fadeOpacity, 1.5f));
		for (int i = 0; i < 5; i++) {
			// Rays start 3px out, so short ones draw nothing. At level 1 with crackLen 0.5, len =
			// 3 and the loop is empty. At level 1.5 with 0.7, len = 5.25, which draws j = 3 and 4.
			float len = (3f + level * 3f) * crackLen[i];
			for (int j = 3; j < (int) len; j++) {
				int wob = ((j + i) % 3 == 0) ? 1 : 0;
				blend(BufferUtils2.scaleAndRound((float) Math.cos(crackAng[i]), j, cx), Math.round((float) Math.sin(crackAng[i]) * j * 0.5f + (by + 4f)) + wob, CRACK, tint);
			}
		}
	}

	/** Expanding shock ring around the impact point, plus a short spark burst
	 *  while age &lt; 0.35. */
	public void drawImpact(float cx, float by, float age) {
		int x = Math.round(cx), y = Math.round(by);
		// The radius grows from 3 to about 11.1 by age 0.9. The vertical is squashed to 0.45.
		float r = 3f + 9f * age;
		if (age < 0.9f) {
			for (int i = 0; i < 14; i++) {
				double a = i * 2 * Math.PI / 14;
				put(BufferUtils2.scaleAndRound((float) Math.cos(a), r, x),
						Math.round((float) Math.sin(a) * r * 0.45f + (y + 4)), (i % 2 != 0) ? DIRT2 : RING_PALE);
			}
		}
		if (age < 0.35f) {
			for (int ia = 0; ia < 8; ia++) {
				double ba = ia * Math.PI / 4 + 0.2;
				int len = (ia % 2 == 0) ? 11 : 9;
				// Rays cover radii 7–8 or 7–10. Radii 7–8 use the hot colour.
				for (int j = 7; j < len; j++) {
					put(BufferUtils2.scaleAndRound((float) Math.cos(ba), j, x + 2), BufferUtils2.scaleAndRound((float) Math.sin(ba), j, y), (j < 9) ? SPARK_HOT : SPARK_WARM);
				}
			}
		}
	}

	/** Warm-tan dust dots every 2px along the segment from (x0,y0) to (x1,y1). */
	public void drawDustTrail(float x0, float y0, float x1, float y1, float tint) {
		float len = (float) Math.sqrt((y1 - y0) * (y1 - y0) + (x1 - x0) * (x1 - x0));
		// Skips segments shorter than 2px and invisible tints.
		if (len < 2f || tint <= 0f) return;
		int steps = (int) (len / 2f);
		for (int i = 0; i < steps; i++) {
			// f stays below 1, so (x1,y1) itself gets no dot.
			float f = (i * 2) / len;
			float tx = x0 + (x1 - x0) * f, ty = y0 + (y1 - y0) * f;
			for (int k = 0; k < 2; k++) {
				int h = hash(i * 2 + k);
				// ox is -1, 0, 1 or -1. Alpha is 160–220 and the y offset is -2 to 1.
				int ox = (h & 3) % 3 - 1;
				int a = 160 + (h >> 4) % 61;
				blend(Math.round(tx) + ox, Math.round(ty) + 6 + ((h >> 2 & 3) - 2), argb(a, 0x96, 0x80, 0x5c), tint);
			}
		}
	}

	/** Rim of packed dirt (dirt1/dirt2 + turf + dark seam) in front of the
	 *  impact point; it widens and rises as {@code lift} grows. */
	public void drawFrontLip(float cx, float gy, float lift) {
		if (lift <= 0f) return;
		int x = Math.round(cx);
		int y = Math.round(gy);
		// rx grows from 3 to 7 and stops growing once lift reaches 1.
		float rx = 3f + 4f * Math.min(1f, lift);
		for (int px = -8; px <= 8; px++) {
			float nx = px / (rx + 1.2f), ny = 1f - nx * nx;
			if (nx * nx > 1f) continue;
			int top = BufferUtils2.scaleAndRound(-(lift + 1.6f), (float) Math.sqrt(Math.max(0f, ny)), y + 4);
			// Dirt rim with turf brim and dark seam below.
			put(x + px, top, DIRT1);
			put(x + px, top - 1, (px % 3 == 0) ? TURF : DIRT2);
			blend(x + px, top + 1, argb(200, 0x18, 0x12, 0x10), 1f);
		}
		int[][] specks = { {-6, 1}, {5, 2}, {7, 0}, {-8, 2} };
		for (int[] c : specks) put(x + c[0], y + 4 + c[1], DIRT2);
	}

	/** Elliptical pit in the dirt, sized by {@code tint} and blended at {@code fade}. */
	public void drawHole(float cx, float by, float tint, float fade) {
		if (tint <= 0f) return;
		int x = Math.round(cx), y = Math.round(by);
		float rx = 3f + 4f * tint, ry = 1.6f + tint;
		for (int px = -8; px <= 8; px++) {
			for (int py = -3; py <= 3; py++) {
				float nx = px / rx, ny = py / ry;
				float d2 = nx * nx + ny * ny;
				int gx = x + px, gy = y + py + 4;
				// The zones are by normalised distance²: pit core below 0.55, dirt ring below 1,
				// checkered speckle below 1.5.
				if (d2 < 0.55f) {
					blend(gx, gy, HOLE, fade);
				} else if (d2 < 1f) {
					blend(gx, gy, DIRT0, fade);
				} else if (d2 < 1.5f && ((px + py) & 1) == 0) {
					blend(gx, gy, DIRT1, fade);
				}
			}
		}
	}
}
