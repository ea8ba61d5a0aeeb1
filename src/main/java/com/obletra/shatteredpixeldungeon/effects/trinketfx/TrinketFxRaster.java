package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import java.util.Arrays;

/**
 * CPU raster — shared base for procedurally-drawn trinket animations. Fragments are written
 * as screen-space quads into {@link #out} as {@code x, y, w, h, r, g, b, a} (colour 0..255,
 * alpha 0..1), {@link #count} quads per frame. One subclass per trinket implements
 * {@link #draw(double)} — the per-frame raster, which fills the quads.
 *
 * <p>The helpers here cover the recurring patterns: {@link #px}/{@link #rect} (snapped to the
 * pixel grid), {@link #line}, {@link Glyph} sprites (2-D ASCII art), the {@link #fade3} fade
 * ladder, and the {@link #ghr} fade-in / hold / dissolve shape. {@link #quad} skips fully
 * transparent or empty quads.
 */
public abstract class TrinketFxRaster {

	/**
	 * Flat quad buffer with a stride of 8 doubles per quad. Only the first count*8 entries belong
	 * to the current frame, and anything past them is stale.
	 */
	public double[] out = new double[2048];
	public int count;
	/** Current layer under composition; {@link #on} gates to it; 0 means every layer. */
	private int layer = 0;

	public abstract double duration();

	/** Raster one frame: fill {@link #out} (call {@code quad} only for visible quads). */
	public abstract void draw(double t);

	public boolean hasGround() {
		return false;
	}

	/** New frame: reset the quad buffer, set the active layer, and rasterize only in-window. */
	public final void frame(double t, int layer) {
		count = 0;
		this.layer = layer;
		// Outside [0, duration) the frame is left with zero quads.
		if (t >= 0 && t < duration()) draw(t);
	}

	/** Whether geometry of {@code layer} should be emitted for the layer under composition. */
	public final boolean on(int layer) {
		// Layer 0 lets every layer's geometry through.
		return this.layer == 0 || this.layer == layer;
	}

	/** Emit a rect at explicit coordinates — pixel-alignment is the caller's job (see {@link #rect}/{@link #px}). */
	public final void quad(double x, double y, double w, double h, int c, double a) {
		// Zero or negative alpha or size emits nothing. Alpha above 1 is clamped to 1 below.
		if (a <= 0 || w <= 0 || h <= 0) return;
		int i = count * 8;
		// One quad is added per call, so a single doubling always makes room.
		if (i + 8 > out.length) out = Arrays.copyOf(out, out.length * 2);
		out[i] = x;
		out[i + 1] = y;
		out[i + 2] = w;
		out[i + 3] = h;
		// Only the low 24 bits are read, so an alpha byte in c is ignored.
		out[i + 4] = (c >> 16) & 255;
		out[i + 5] = (c >> 8) & 255;
		out[i + 6] = c & 255;
		out[i + 7] = Math.min(1, a);
		count++;
	}

	/** Bresenham line between the rounded endpoints: emits one 1x1 quad per grid point. */
	public final void line(double x1, double y1, double x2, double y2, int c, double a) {
		int ax = (int) Math.rint(x1), ay = (int) Math.rint(y1), bx = (int) Math.rint(x2), by = (int) Math.rint(y2);
		// ady is kept negative, so err starts as dx - dy. When both branches fire on one step, the
		// line moves diagonally.
		int adx = Math.abs(bx - ax), ady = -Math.abs(by - ay), sx = ax < bx ? 1 : -1, sy = ay < by ? 1 : -1, err = adx + ady;
		for (; ; ) {
			quad(ax, ay, 1, 1, c, a);
			// Endpoints are integers, so the loop always reaches them. Equal endpoints emit a
			// single pixel.
			if (ax == bx && ay == by) break;
			int e2 = err * 2;
			if (e2 >= ady) {
				err += ady;
				ax += sx;
			}
			if (e2 <= adx) {
				err += adx;
				ay += sy;
			}
		}
	}

	/** Snap-aligned rect helper — rounds position and size to whole pixels. */
	public final void rect(double x, double y, double w, double h, int c, double a) {
		quad(Math.rint(x), Math.rint(y), Math.rint(w), Math.rint(h), c, a);
	}

	/** Snap-aligned single-pixel helper — see {@link #rect}. */
	public final void px(double x, double y, int c, double a) {
		quad(Math.rint(x), Math.rint(y), 1, 1, c, a);
	}

	/** Opacity fade ladder shared by {@link #fade3} and {@link #ghr}. */
	private static final double[] FADE = {0.66, 0.33, 0.15};

	/** Full opacity until {@code from}, then steps down the fade ladder over {@code len}, then 0. */
	public static double fade3(double t, double from, double len) {
		if (t < from) return 1;
		// len must be positive. Example with len 3: f in [0, 1/3) gives 0.66, [1/3, 2/3) gives
		// 0.33, [2/3, 1) gives 0.15. Opacity drops to 0.66 at t == from, not 1.
		double f = (t - from) / len;
		return f >= 1 ? 0 : FADE[(int) (f * FADE.length)];
	}

	/** Fade-in / hold / dissolve shape. Returns {ink, opacity}, or null before the start and once finished. */
	public static double[] ghr(double t, double gather, double hold, double fly) {
		if (t < 0) return null;
		// Ink ramps from 0 toward 1 over gather while opacity stays 1. Dissolve then uses the same
		// ladder as fade3.
		if (t < gather) return new double[]{t / gather, 1};
		if (t < gather + hold) return new double[]{1, 1};
		double f = (t - gather - hold) / fly;
		return f >= 1 ? null : new double[]{1, FADE[(int) (f * FADE.length)]};
	}

	/**
	 * 2-D ASCII-art sprite: each pixel holds an RGB colour, or -1 for transparent.
	 */
	public static final class Glyph {

		public final int w, h;
		public final int[] pix; // RGB colours; -1 = transparent

		public Glyph(int w, int h, int[] pix) {
			this.w = w;
			this.h = h;
			this.pix = pix;
		}

		/**
		 * Build a glyph by colour key: {@code of(rows, '#',0xC8C8C8,…,'.',0x444444)} — characters
		 * absent from {@code keyColors} are transparent (holes).
		 */
		public static Glyph of(String[] rows, Object... keyColors) {
			// Every row must be at least as long as rows[0]. Extra characters are ignored, and
			// shorter rows throw.
			int h = rows.length, w = rows[0].length();
			int[] pix = new int[w * h];
			Arrays.fill(pix, -1);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					char ch = rows[y].charAt(x);
					// keyColors must alternate Character and Integer. The first matching key wins.
					for (int i = 0; i < keyColors.length; i += 2)
						if (((Character) keyColors[i]).charValue() == ch) {
							pix[y * w + x] = (Integer) keyColors[i + 1];
							break;
						}
				}
			return new Glyph(w, h, pix);
		}

		/** Horizontal mirror. */
		public Glyph flipped() {
			int[] p = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					p[y * w + x] = pix[y * w + (w - 1 - x)];
			return new Glyph(w, h, p);
		}

		/** Outline pass: a 1px ring of {@code ring} around every opaque pixel; the glyph grows by 1px per side. */
		public Glyph outline(int ring) {
			int nw = w + 2, nh = h + 2;
			int[] p = new int[nw * nh];
			Arrays.fill(p, -1);
			int[][] off = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					if (pix[y * w + x] >= 0)
						for (int[] o : off) p[(y + 1 + o[1]) * nw + x + 1 + o[0]] = ring;
			// Runs after the ring pass so opaque pixels overwrite ring pixels placed on them by
			// neighbours.
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					if (pix[y * w + x] >= 0) p[(y + 1) * nw + x + 1] = pix[y * w + x];
			return new Glyph(nw, nh, p);
		}
	}

	/**
	 * Draw a glyph at a pixel origin with alpha {@code b} (0..1), merging horizontal runs of
	 * the same colour into one quad. A {@code shade >= 0} paints every opaque pixel in that colour.
	 */
	private void drawGlyph(Glyph g, double x0, double y0, double b, int shade) {
		if (b <= 0) return;
		// The origin is rounded once, so every glyph pixel lands on the grid.
		int bx = (int) Math.rint(x0), by = (int) Math.rint(y0);
		for (int y = 0; y < g.h; y++) {
			for (int x = 0; x < g.w; ) {
				int c = g.pix[y * g.w + x];
				if (c < 0) {
					x++;
					continue;
				}
				if (shade >= 0) c = shade;
				int e = x + 1;
				while (e < g.w && g.pix[y * g.w + e] >= 0 && (shade >= 0 || g.pix[y * g.w + e] == c)) e++;
				quad(bx + x, by + y, e - x, 1, c, b);
				x = e;
			}
		}
	}

	/** Emit a glyph with its own colours. */
	public final void glyph(Glyph g, double x0, double y0, double b) {
		drawGlyph(g, x0, y0, b, -1);
	}

	/** Emit a glyph in the single colour {@code shade}. */
	public final void glyphSolid(Glyph g, double x0, double y0, int shade, double b) {
		drawGlyph(g, x0, y0, b, shade);
	}
}
